/*
 * Drives the data-set screens of the launch activity. It adds a solution through the dialog, syncs
 * it, changes its caching scope from the row menu and removes it, and it opens a cached solution
 * with the backend stopped. Menus are popup ListViews read back from Robolectric's latest popup
 * window, and click finds an item by title, then clicks it by adapter position. Steps that wait on
 * asynchronous answers use waitFor, while local UI steps only drain the main looper.
 */
package com.quadarix.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadarix.core.MPDataSetCache;
import com.quadarix.core.MPDataSetCacheManager;
import com.quadarix.core.MPDataSetCacheScope;
import com.quadarix.stdapp.ui.pocactivitymain.POCMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DataSetsScreenTest extends AppTestBase {

    @Test
    public void cachedDataSetOpensTheMapOffline() {
        // Caches demoharbour at the BASIC scope and waits until its cache item has a positive
        // timestamp before stopping the backend. The map must then open from the cache alone.
        MPDataSetCacheManager.initialize(app);
        MPDataSetCacheManager manager = MPDataSetCacheManager.getInstance();
        manager.addDataSetWithCachingScope("demoharbour", MPDataSetCacheScope.BASIC);
        manager.synchronizeDataSets(manager.getManagedDataSets());
        waitFor(() -> manager.getDataSetByID("demoharbour").getCacheItem().getTimestamp() > 0);
        backend.stop();
        assertEquals("demoharbour", openMap("demoharbour").getIntent().getAction());
    }

    @Test
    public void addListSyncRescopeAndRemove() {
        POCMainActivity activity = launch(null);
        activity.findViewById(R.id.ibDataSets).performClick();
        idle();
        activity.findViewById(R.id.tvAddDataset).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText id = dialog.findViewById(R.id.addDatasetEditTextField);
        // An empty key and an unknown key both show the same toast and keep the dialog open.
        // Resetting toasts first makes the wait see this attempt's toast and not an earlier one.
        for (String key : new String[]{"", "nosuchkey"}) {
            ShadowToast.reset();
            id.setText(key);
            dialog.findViewById(R.id.btAdd).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Invalid solution id", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        id.setText("democampus");
        AutoCompleteTextView scope = dialog.findViewById(R.id.addDatasetCacheDropdown);
        scope.showDropDown();
        idle();
        // Item 1 of the scope dropdown is Detailed, as the scope check below confirms.
        shadowOf(app).getLatestListPopupWindow().performItemClick(1);
        dialog.findViewById(R.id.btAdd).performClick();
        // Waits instead of only idling, since the dialog closes only once the key check answers.
        waitFor(() -> !dialog.isShowing());
        MPDataSetCache dataSet = MPDataSetCacheManager.getInstance().getDataSetByID("democampus");
        assertEquals(MPDataSetCacheScope.DETAILED, dataSet.getScope());

        RecyclerView rows = activity.findViewById(R.id.rvDatasets);
        click(menu(rows), "Sync");
        // The row shows the sync once the sync listener has heard of it.
        waitFor(() -> !text(rows.getChildAt(0), R.id.tvSize).endsWith(" 0 B"));
        View row = rows.getChildAt(0);
        assertEquals("democampus", text(row, R.id.tvSolutionId));
        // The size line shows the estimated sync size, and the status starts with the cached size,
        // both formatted the same way the screen formats them.
        assertEquals("Estimated size: " + Formatter.formatFileSize(app, dataSet.getCacheItem().getSyncSize()), text(row, R.id.tvSize));
        assertTrue(text(row, R.id.tvStatus).startsWith(Formatter.formatFileSize(app, dataSet.getCacheItem().getCacheSize(app)) + " synced "));

        click(menu(rows), "Caching scope");
        ListView scopes = latestMenu();
        // The scope menu marks the current scope as checked, and choosing Full changes the data
        // set's scope at once.
        assertTrue(item(scopes, "Detailed").isChecked());
        click(scopes, "Full");
        assertEquals(MPDataSetCacheScope.FULL, dataSet.getScope());
        click(menu(rows), "Caching scope");
        assertTrue(item(latestMenu(), "Full").isChecked());

        // Removing the only row empties both the list and the manager.
        click(menu(rows), "Remove");
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(MPDataSetCacheManager.getInstance().getManagedDataSets().isEmpty());
    }

    @Test
    public void dialogCancelledBeforeTheIdCheckAnswers() {
        POCMainActivity activity = launch(null);
        activity.findViewById(R.id.ibDataSets).performClick();
        idle();
        Dialog dialog = null;
        // The first dialog is cancelled before its check answers; that answer finds it gone.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.tvAddDataset).performClick();
            idle();
            dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.addDatasetEditTextField)).setText("nosuchkey");
            dialog.findViewById(R.id.btAdd).performClick();
            if (i == 0) {
                dialog.findViewById(R.id.btCancel).performClick();
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        }
        // A toast appears, and the second dialog is still showing afterwards.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(dialog.isShowing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the first row's menu. */
    private ListView menu(RecyclerView rows) {
        // Idles first so the RecyclerView has laid out its rows before the first child is read.
        idle();
        rows.getChildAt(0).findViewById(R.id.ibMenu).performClick();
        idle();
        return latestMenu();
    }

    private ListView latestMenu() {
        return (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    }

    private static MenuItem item(ListView menu, String title) {
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // An adapter entry may not be a MenuItem, so each is type-checked before its title is
            // compared. An unknown title fails the test.
            if (items.getItem(i) instanceof MenuItem && title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                return (MenuItem) items.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void click(ListView menu, String title) {
        MenuItem item = item(menu, title);
        int i = 0;
        while (menu.getAdapter().getItem(i) != item) i++;
        // Clicks with a null view, then drains the main looper so the menu's action has run.
        menu.performItemClick(null, i, 0);
        idle();
    }
}
