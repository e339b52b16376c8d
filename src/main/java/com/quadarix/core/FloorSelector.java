package com.quadarix.core;

import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The internal floor selector: a column of buttons over the map, the top floor first.
 */
class FloorSelector extends LinearLayout implements MPFloorSelectorInterface {
    FloorSelector(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void setFloors(List<MPFloor> floors, OnFloorSelectedListener listener) {
        removeAllViews();
        for (MPFloor floor : floors) {
            Button button = new Button(getContext());
            button.setText(floor.getName());
            button.setOnClickListener(v -> listener.onFloorSelected(floor));
            addView(button, 0);
        }
    }
}
