/*
 * Drives the launch screen, POCMainActivity, through its solution key field, test-mode switches,
 * quick link grid, deep links and the Google Play services check. Each test acts on the screen's
 * views. It then checks the error on the key box, which switches show, or the intent started for
 * QuadaRixActivity, whose action carries the accepted key. The saved key alias and floor selection
 * mode are read back through SharedPrefsHelper and outlive a relaunch within a test, and results
 * that come later are polled with waitFor.
 */
package com.quadarix.stdapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.quadarix.stdapp.helpers.SharedPrefsHelper;
import com.quadarix.stdapp.ui.activitymain.QuadaRixActivity;
import com.quadarix.stdapp.ui.pocactivitymain.POCMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LaunchScreenTest extends AppTestBase {

    @Test
    public void typedKeyIsCheckedAndLoaded() {
        POCMainActivity activity = launch(null);
        EditText input = activity.findViewById(R.id.solution_alias_input);
        TextInputLayout box = activity.findViewById(R.id.solution_alias_input_box);
        String wrong = activity.getString(R.string.wrong_api_key_message);
        // The button starts disabled on an empty field, yet the keyboard's go action below still
        // runs the check and shows the error.
        assertTrue(!activity.findViewById(R.id.poc_go_button).isEnabled());
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(wrong, String.valueOf(box.getError()));
        // Rejected at once, while "nosuchkey" below is rejected only later, so that check polls
        // for the error.
        go(activity, "bad-key");
        assertEquals(wrong, String.valueOf(box.getError()));
        go(activity, "nosuchkey");
        waitFor(() -> box.getError() != null);
        assertEquals(wrong, String.valueOf(box.getError()));

        View testMode = activity.findViewById(R.id.testmode_toggle_group);
        // The test-mode command shows the toggle group instead of loading a solution, and entering
        // it again in other letter case hides the group.
        go(activity, ".testmode");
        assertEquals(View.VISIBLE, testMode.getVisibility());
        // Nothing saved: the switches show automatic, the mode the map screen uses then.
        assertTrue(((Switch) activity.findViewById(R.id.building_mode_switch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.floor_mode_switch)).isChecked());
        // Turning floor mode off is saved: the relaunch below finds the switch off and "manual"
        // stored.
        activity.findViewById(R.id.floor_mode_switch).performClick();
        go(activity, ".TestMode");
        assertEquals(View.GONE, testMode.getVisibility());

        input.setText("abc");
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_UP one pixel inside the field's right edge, with no ACTION_DOWN before it,
        // is enough to clear the text.
        input.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, input.getRight() - 1, 1, 0));
        assertEquals("", input.getText().toString());

        // An accepted key starts the map screen with the key as the intent action and finishes
        // this screen; the alias is saved later, hence the poll.
        go(activity, "democampus");
        Intent map = started(activity);
        assertEquals(QuadaRixActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("democampus", map.getAction());
        assertTrue(activity.isFinishing());
        waitFor(() -> "democampus".equals(SharedPrefsHelper.getSolutionKeyAlias(app)));

        POCMainActivity again = launch(null);
        assertEquals("democampus", ((EditText) again.findViewById(R.id.solution_alias_input)).getText().toString());
        assertTrue(!((Switch) again.findViewById(R.id.floor_mode_switch)).isChecked());
        assertEquals("manual", SharedPrefsHelper.getFloorSelectionMode(app));
    }

    @Test
    public void quickLinkLoadsItsSolution() {
        POCMainActivity activity = launch(null);
        RecyclerView grid = activity.findViewById(R.id.poc_quick_links_list);
        // getChildAt(1) is the second laid-out row, which is adapter position 1 only while the
        // grid is not scrolled.
        assertEquals(4, grid.getAdapter().getItemCount());
        ImageView icon = grid.getChildAt(1).findViewById(R.id.poc_quick_link_icon);
        assertEquals(R.drawable.ic_poc_featured_google_next_small, shadowOf(icon.getDrawable()).getCreatedFromResId());
        grid.getChildAt(1).performClick();
        assertEquals("demoharbour", started(activity).getAction());
    }

    @Test
    public void deepLinkLoadsItsSolution() {
        // The link's last path segment serves as the key; this one is refused and the wrong-key
        // error shows.
        POCMainActivity bad = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("quadarix://solution/fjord-lab!")));
        assertEquals(bad.getString(R.string.wrong_api_key_message),
                String.valueOf(((TextInputLayout) bad.findViewById(R.id.solution_alias_input_box)).getError()));
        Uri link = Uri.parse("quadarix://solution/demoharbour");
        Intent map = started(launch(new Intent(Intent.ACTION_VIEW, link)));
        assertEquals("demoharbour", map.getAction());
        assertEquals(link, map.getData());
        waitFor(() -> "demoharbour".equals(SharedPrefsHelper.getSolutionKeyAlias(app)));
    }

    @Test
    public void withoutGooglePlayServicesTheMapDoesNotOpen() {
        // The GoogleApiAvailability stub looks up this package, so removing it makes the check
        // report SERVICE_MISSING; a dialog then shows and no map screen starts.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        POCMainActivity activity = launch(null);
        go(activity, "democampus");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
