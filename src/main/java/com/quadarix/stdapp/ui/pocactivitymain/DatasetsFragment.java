package com.quadarix.stdapp.ui.pocactivitymain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.core.MPDataSetCache;
import com.quadarix.core.MPDataSetCacheListener;
import com.quadarix.core.MPDataSetCacheManager;
import com.quadarix.core.MPDataSetCacheScope;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.ui.pocactivitymain.adapters.DatasetAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Lists the managed datasets and follows the cache manager's status changes. Each row's menu
 * offers sync, remove and caching scope options.
 */
public class DatasetsFragment extends Fragment implements MPDataSetCacheListener {

	// Popup items enum
	private static final int POPUP_SYNC = 0;
	private static final int POPUP_REMOVE = 1;
	private static final int POPUP_CACHE = 2;

	// Popup Caching scope items enum
	private static final int POPUP_CACHE_BASIC = 0;
	/**
	 * Indices into the caching submenu. getCheckedButton's result selects the item to check, so
	 * the order must match the menu.
	 */
	private static final int POPUP_CACHE_DETAILED = 1;
	private static final int POPUP_CACHE_FULL = 2;

	private static final int ICON_MARGIN = 8;

	private RecyclerView mRvDatasets;
	private DatasetAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private ImageButton mBackBtn;
	private List<MPDataSetCache> mDataSets;
	private FrameLayout mParent;

	private Activity mActivity;

	private ManageDataSetDialogListener mManageDatasetDialogListener;
	private TextView mTvAddDataset;
	private ImageButton mIbAddDataset;

	private MPDataSetCache mCurrentDataSetCache;

	public static DatasetsFragment newInstance() {
		return new DatasetsFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The container is kept so onDestroy can hide it. The cast requires the host container to
		// be a FrameLayout.
		mParent = (FrameLayout) container;
		return inflater.inflate(R.layout.datasets_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Register this fragment as a dataset cache manager listener
		MPDataSetCacheManager.getInstance().addMPDataSetCacheListener(this);

		mActivity = getActivity();

		// Get views
		mRvDatasets = view.findViewById(R.id.rvDatasets);
		mTvAddDataset = view.findViewById(R.id.tvAddDataset);
		mIbAddDataset = view.findViewById(R.id.ibAddDataset);
		mBackBtn = view.findViewById(R.id.ibBackBtn);

		// Set listeners
		mTvAddDataset.setOnClickListener(mAddDatasetClickListener);
		mIbAddDataset.setOnClickListener(mAddDatasetClickListener);
		mBackBtn.setOnClickListener(mBackBtnClickListener);

		mAdapter = new DatasetAdapter(mActivity);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		mRvDatasets.setAdapter(mAdapter);
		mRvDatasets.setLayoutManager(layoutManager);
		
		// Get the current list of DataSets
		mDataSets = MPDataSetCacheManager.getInstance().getManagedDataSets();

		mProgressDialog = new ProgressDialog(getContext());
		// Touching outside does not close it; the sync listener dismisses it.
		mProgressDialog.setCanceledOnTouchOutside(false);

		mAdapter.setItems(mDataSets);
		mAdapter.setOnListItemMenuClickListener(this::handleItemMenuClick);

		// Add a listener to be notified when a MPDataSetCache finishes synchronization.
		MPDataSetCacheManager.getInstance().addMPDataSetCacheSyncListener((mpDataSetCache, status) -> {
			// Only SYNCED acts here. The dialog listener is told only when the synced cache has
			// the same solution id as the one whose menu is open.
			if (status == MPDataSetCacheListener.SYNCED) {
				if (mManageDatasetDialogListener != null && mCurrentDataSetCache != null && mCurrentDataSetCache.getSolutionId().equals(mpDataSetCache.getSolutionId())) {
					mManageDatasetDialogListener.onDataSetSyncDone(mCurrentDataSetCache);
				}
				notifyAdapterDataSetChanged();
				mProgressDialog.dismiss();
			}
		});
	}

	@SuppressLint("NotifyDataSetChanged")
	private void notifyAdapterDataSetChanged() {
		// Check if recyclerview can be updated
		if (!mRvDatasets.isComputingLayout() && mRvDatasets.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
			// Notify adapter dataset has been changed
			mActivity.runOnUiThread(() -> mAdapter.notifyDataSetChanged());
		}
	}

	/**
	 * position indexes mDataSets. The menu anchor is found by the tag position + "mIbMenu", e.g.
	 * "3mIbMenu" for position 3.
	 */
	private void handleItemMenuClick(int position) {
		// Set current dataset cache
		mCurrentDataSetCache = mDataSets.get(position);
		// Set listener
		mManageDatasetDialogListener = mpDataSetCache -> notifyAdapterDataSetChanged();
		// Show popup menu
		showMenu(mRvDatasets.findViewWithTag(position + "mIbMenu"));
	}

	private void showMenu(View itemView) {
		// set custom theme
		ContextThemeWrapper ctw = new ContextThemeWrapper(
				mActivity,
				R.style.PopUp);
		// inflate contextual popup menu
		PopupMenu popup = new PopupMenu(ctw, itemView);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.dataset_menu, popup.getMenu());

		// Find out which caching scope button to check
		int subMenuIndex = getCheckedButton(mCurrentDataSetCache);

		// Get the submenu Item, and set its subitem where the checked button item is checked
		MenuItem subMenu = popup.getMenu().getItem(POPUP_CACHE);
		// Checks the submenu entry that matches the current scope of the selected dataset.
		subMenu.getSubMenu().getItem(subMenuIndex).setChecked(true);

		// set menu listener
		popup.setOnMenuItemClickListener(menuItem -> {
			int itemId = menuItem.getItemId();

			if (itemId == R.id.dataset_menu_sync) { // item click --> dataset sync
				MPDataSetCacheManager.getInstance().synchronizeDataSets(Collections.singletonList(mCurrentDataSetCache));
				mProgressDialog.setMessage("Synchronizing, please wait.");
				mProgressDialog.show();

			} else if (itemId == R.id.dataset_menu_remove) { // item click --> remove dataSet
				MPDataSetCacheManager.getInstance().removeDataSetCache(mCurrentDataSetCache);

			} else if (itemId == R.id.dataset_menu_caching_basic) { // item click --> set caching scope to Basic
				mCurrentDataSetCache.setScope(getContext(), getScope(POPUP_CACHE_BASIC));

			} else if (itemId == R.id.dataset_menu_caching_detailed) { // item click --> set caching scope to detailed
				mCurrentDataSetCache.setScope(getContext(), getScope(POPUP_CACHE_DETAILED));

			} else if (itemId == R.id.dataset_menu_caching_full) { // item click --> set caching scope to Full
				mCurrentDataSetCache.setScope(getContext(), getScope(POPUP_CACHE_FULL));

			} else if (itemId == R.id.dataset_menu_caching) { // Clicking on open submenu
				// Opening the submenu returns early so mCurrentDataSetCache stays set for the
				// following subitem click.
				return true;
			}

			// Reset the current DataSet
			mCurrentDataSetCache = null;

			return true;
		});

		// Set menu dismiss listener
		popup.setOnDismissListener(popupMenu -> notifyAdapterDataSetChanged());

		// Styling the popup items, applying margins to icons
		if (popup.getMenu() instanceof MenuBuilder) {
			MenuBuilder menuBuilder = (MenuBuilder) popup.getMenu();
			menuBuilder.setOptionalIconsVisible(true);

			for (MenuItem item : menuBuilder.getVisibleItems()) {
				final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ICON_MARGIN, this.getResources().getDisplayMetrics());
				if (item.getIcon() != null) {
					// Above Lollipop the inset alone is used. Older versions also override the
					// intrinsic width, e.g. a 24 px tall icon with 16 px margins reports 56.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
						item.setIcon(new InsetDrawable(item.getIcon(), margin, 0, margin, 0));
					} else {
						item.setIcon(new InsetDrawable(item.getIcon(), margin, 0, margin, 0) {
							@Override
							public int getIntrinsicWidth() {
								return getIntrinsicHeight() + margin + margin;
							}
						});
					}
				}
			}
		}

		popup.show();
	}

	/**
	 * Get the caching scope check button according to the caching data set scope.
	 * @param dataset The dataset cache which has the caching scope
	 * @return The corresponding caching scope button checked
	 */
	private int getCheckedButton(MPDataSetCache dataset) {
		final int selectedItem;
		// Any other scope falls back to the BASIC index.
		switch (dataset.getScope()) {
			case BASIC:
			default:
				selectedItem = POPUP_CACHE_BASIC;
				break;
			case DETAILED:
				selectedItem = POPUP_CACHE_DETAILED;
				break;
			case FULL:
				selectedItem = POPUP_CACHE_FULL;
				break;
		}
		return selectedItem;
	}

	/**
	 * Get the corresponding caching scope according to the selected popup item index.
	 * @param index The index of the selected popup item
	 * @return The corresponding MPDataSetCacheScope
	 */
	private MPDataSetCacheScope getScope(int index) {
		final MPDataSetCacheScope mainScope;
		switch (index) {
			case POPUP_CACHE_BASIC:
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
		return mainScope;
	}

	private final View.OnClickListener mAddDatasetClickListener = v -> openAddDatasetDialog();

	private void openAddDatasetDialog() {
		AddDatasetFragment.newInstance().show(this.getParentFragmentManager(), "");
	}

	@Override
	public void onDataSetStatusChanged(MPDataSetCache mpDataSetCache, int status) {
		// ADDED appends and REMOVED removes; other values are ignored. The index is read
		// before removal so the adapter gets the old position.
		if (status == MPDataSetCacheListener.ADDED) {
			mDataSets.add(mpDataSetCache);
			mAdapter.notifyItemInserted(mDataSets.size() - 1);

		} else {

			if (status == MPDataSetCacheListener.REMOVED) {
				int index = mDataSets.indexOf(mpDataSetCache);
				mAdapter.notifyItemRemoved(index);
				mDataSets.remove(mpDataSetCache);
			}
		}
	}

	@Override
	public void onDestroyView() {
		mBackBtn = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		mManageDatasetDialogListener = null;
		MPDataSetCacheManager.getInstance().removeListeners();
		mCurrentDataSetCache = null;
		mProgressDialog.dismiss();
		mProgressDialog = null;
		// Hides the container captured in onCreateView.
		mParent.setVisibility(View.GONE);
		mDataSets.clear();
		super.onDestroy();
	}

	private final View.OnClickListener mBackBtnClickListener = v -> mActivity.onBackPressed();
}
