/*
 * Shows debug fields as rows, each with a title and a switch, and turns each switch toggle into a
 * change to the hidden feature list of the activity's map control. setItems fills the backing list
 * and asks for a full rebind. Each bind attaches a fresh listener. That listener reads the current
 * hidden features, adds or removes the feature type whose name matches the field's tag, and passes
 * the list back to the map control.
 */
package com.quadarix.stdapp.ui.debug.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.core.MPFeatureType;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.ui.activitymain.QuadaRixActivity;
import com.quadarix.stdapp.ui.debug.DebugField;

import java.util.ArrayList;
import java.util.List;

public class FeatureVisibilityAdapter extends RecyclerView.Adapter<FeatureVisibilityAdapter.DebugViewHolder>
{
    /**
     * Kept for the adapter's lifetime so each toggle can reach the map control at the moment it
     * happens.
     */
    QuadaRixActivity mContext;
    /**
     * Row order follows this list, and setItems is the only code shown that adds to it.
     */
    List<DebugField> mFields = new ArrayList<>();

    public FeatureVisibilityAdapter(QuadaRixActivity context)
    {
        mContext = context;
    }

    public void setItems(List<DebugField> debugFields)
    {
        // Appends rather than replaces, so calling this twice with the same three fields gives six
        // rows.
        mFields.addAll(debugFields);
        // No changed range is reported, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The two child views are looked up once per inflated row, and binds reuse them after that.
     */
    class DebugViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final Switch mSwitch;

        DebugViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.debug_field_item_text_view);
            mSwitch = view.findViewById(R.id.debug_field_item_switch);
        }

        void bindView(DebugField field, CompoundButton.OnCheckedChangeListener onSwitchChanged) {
            mTextView.setText(field.getTitle());
            // The previous row's listener is dropped and the state is set before this field's
            // listener is attached, so restoring it on bind runs no row's toggle.
            mSwitch.setOnCheckedChangeListener(null);
            // The switch starts checked when the field reports isShown as true.
            mSwitch.setChecked(field.isShown());
            mSwitch.setOnCheckedChangeListener(onSwitchChanged);
        }
    }

    @Override
    public DebugViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves adding the row to the RecyclerView, which does it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_field_item, parent, false);
        return new DebugViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DebugViewHolder holder, int position) {
        DebugField field = mFields.get(position);
        // For a null entry, the holder keeps the title, state and listener from its previous bind.
        if (field != null) {
            // A checked switch adds the field's feature type to the hidden features, an unchecked one removes it
            holder.bindView(field, (compoundButton, isChecked) ->
            {
                // The list is fetched again on every toggle, so changes made from other rows are
                // kept.
                List<MPFeatureType> hiddenFeatures = mContext.getMapControl().getHiddenFeatures();

                // If the map control returns null, the switch still moves but nothing reaches the
                // map.
                if (hiddenFeatures != null) {

                    // Tags are compared to enum constant names without regard to case, so a tag of
                    // "walls_2d" selects WALLS_2D. A tag that matches no branch leaves the list
                    // unchanged.
                    if (field.getTag().equalsIgnoreCase(MPFeatureType.MODEL_2D.name())) {
                        if (isChecked) {
                            hiddenFeatures.add(MPFeatureType.MODEL_2D);
                        } else {
                            hiddenFeatures.remove(MPFeatureType.MODEL_2D);
                        }

                    } else if (field.getTag().equalsIgnoreCase(MPFeatureType.MODEL_3D.name())) {
                        if (isChecked) {
                            hiddenFeatures.add(MPFeatureType.MODEL_3D);
                        } else {
                            hiddenFeatures.remove(MPFeatureType.MODEL_3D);
                        }

                    } else if (field.getTag().equalsIgnoreCase(MPFeatureType.WALLS_2D.name())) {
                        if (isChecked) {
                            hiddenFeatures.add(MPFeatureType.WALLS_2D);
                        } else {
                            hiddenFeatures.remove(MPFeatureType.WALLS_2D);
                        }

                    } else if (field.getTag().equalsIgnoreCase(MPFeatureType.EXTRUSION_3D.name())) {
                        if (isChecked) {
                            hiddenFeatures.add(MPFeatureType.EXTRUSION_3D);
                        } else {
                            hiddenFeatures.remove(MPFeatureType.EXTRUSION_3D);
                        }
                    } else if (field.getTag().equalsIgnoreCase(MPFeatureType.WALLS_3D.name())) {
                        if (isChecked) {
                            hiddenFeatures.add(MPFeatureType.WALLS_3D);
                        } else {
                            hiddenFeatures.remove(MPFeatureType.WALLS_3D);
                        }
                    } else if (field.getTag().equalsIgnoreCase(MPFeatureType.EXTRUDED_BUILDINGS.name())) {
                        if (isChecked) {
                            hiddenFeatures.add(MPFeatureType.EXTRUDED_BUILDINGS);
                        } else {
                            hiddenFeatures.remove(MPFeatureType.EXTRUDED_BUILDINGS);
                        }
                    }

                    // The list is passed back through the setter even when no branch matched.
                    mContext.getMapControl().setHiddenFeatures(hiddenFeatures);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mFields.size();
    }
}
