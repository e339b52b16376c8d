package com.quadarix.stdapp.ui.pocactivitymain;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.quadarix.core.MPApiKeyValidator;
import com.quadarix.core.MPDataSetCacheManager;
import com.quadarix.core.MPDataSetCacheScope;
import com.quadarix.stdapp.R;

import java.util.Arrays;
import java.util.List;

/**
 * Dialog Fragment to handle adding a dataset.
 */
public class AddDatasetFragment extends DialogFragment {

    // Popup Caching scope items enum
    private static final int POPUP_CACHE_BASIC = 0;
    /**
     * These values are adapter positions, so they must follow the order of the entries in
     * R.array.caching_scope.
     */
    private static final int POPUP_CACHE_DETAILED = 1;
    private static final int POPUP_CACHE_FULL = 2;

    private Button mBtAdd, mBtCancel;
    private AutoCompleteTextView mCacheScopeDropdown;
    private List<String> mCacheScopeList;
    private ArrayAdapter<String> mAdapter;
    private Activity mActivity;

    private int mSelectedItem = 0;

    public static AddDatasetFragment newInstance() {
        return new AddDatasetFragment();
    }

    private TextInputEditText mEtSolution;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set style
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.addDatasetDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_dataset_fragment, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mActivity = getActivity();

        // Get views
        mEtSolution = view.findViewById(R.id.addDatasetEditTextField);

        // Get caching scope items and add them to adapter
        mCacheScopeList = Arrays.asList(getResources().getStringArray(R.array.caching_scope));
        mCacheScopeDropdown = view.findViewById(R.id.addDatasetCacheDropdown);
        mAdapter = new ArrayAdapter<>(mActivity, R.layout.list_item, mCacheScopeList);
        mCacheScopeDropdown.setAdapter(mAdapter);
        mCacheScopeDropdown.setOnItemClickListener((parent, itemView, position, id) -> mSelectedItem = position);

        // Make sure the dropdown is not editable
        mCacheScopeDropdown.setInputType(InputType.TYPE_NULL);
        // Passing false stops the text change from filtering the list. The first entry is shown to
        // match the default mSelectedItem.
        mCacheScopeDropdown.setText(mCacheScopeList.get(0), false);

        mBtAdd = view.findViewById(R.id.btAdd);
        mBtCancel = view.findViewById(R.id.btCancel);

        // Set button listeners
        mBtCancel.setOnClickListener(v -> cancel());
        mBtAdd.setOnClickListener(v -> addDataset());

    }

    /**
     * Called when clicking on Add, validating solution Id and adding Dataset to manager.
     */
    private void addDataset() {
        String solutionId = mEtSolution.getText().toString();

        // Get caching scope
        final MPDataSetCacheScope mainScope;
        switch (mSelectedItem) {
            case POPUP_CACHE_BASIC:
            // Any position outside the three known ones falls back to BASIC.
            default:
                mainScope = MPDataSetCacheScope.BASIC;
                break;
            case POPUP_CACHE_DETAILED:
                mainScope = MPDataSetCacheScope.DETAILED;
                break;
            case POPUP_CACHE_FULL:
                mainScope = MPDataSetCacheScope.FULL;
                break;
        }

        // An empty id is rejected here without calling the validator. Text that is only whitespace
        // is not empty and still goes to validation.
        if (!solutionId.isEmpty()) {

            // The scope is fixed before this asynchronous check. The dataset is added only when no
            // error comes back; otherwise the dialog stays open so the id can be corrected.
            MPApiKeyValidator.checkAPIKeyValidity(solutionId, mpError -> {
                // A dialog cancelled, or whose state is saved (rotation, app left), ignores the answer.
                if (!isAdded() || isStateSaved()) return;
                // If there is no error...
                if (mpError == null) {
                    // Add a  DataSet to MPDataSetCacheManager with selected caching scope
                    MPDataSetCacheManager.getInstance().addDataSetWithCachingScope(solutionId, mainScope);
                    dismiss();

                } else {
                    // ...Otherwise, invalid solution id
                    Toast.makeText(getContext(), "Invalid solution id", Toast.LENGTH_SHORT).show();

                }

            });
        } else {
            // Invalid solution id
            Toast.makeText(getContext(), "Invalid solution id", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dismiss the dialog.
     */
    private void cancel() {
        dismiss();
    }
}
