/*
 * Walks through MainActivity's first run under Robolectric with no permissions granted: the four
 * labelled tabs, the Create page's list of code kinds, back navigation and the camera permission
 * request. Each step depends on the one before it, since the back press starts from the Create
 * page and the permission dialog is looked up among every dialog shown so far.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.history.ArchiveFragment;
import com.google.android.material.tabs.TabLayout;
import com.velterix.qrcode.barcode.reader.scanner.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithFourTabsCreateListBackAndCameraPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        String[] labels = {"Scan", "Create", "History", "Settings"};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            // Labels are read from each tab's custom view rather than from the tab's own text.
            TextView text = tabs.getTabAt(i).getCustomView().findViewById(R.id.tabContentText);
            assertEquals(labels[i], text.getText().toString());
        }

        ViewPager pager = activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView kinds = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The Create page fragment's root view is the ListView holding the 11 kinds.
            if (f instanceof ArchiveFragment) kinds = (ListView) f.getView();
        }
        assertEquals(11, kinds.getAdapter().getCount());
        // Position 5 starts the URL creator activity.
        kinds.performItemClick(kinds, 5, 5);
        assertEquals(CreateUrlCodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back from a page other than the first returns to page 0 instead of closing the activity.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        AlertDialog dialog = null;
        // Dialogs are matched by message text because others may also have been shown; the one
        // asking for camera access must still be showing.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(activity.getString(R.string.string_notify_permission_message))) {
                dialog = (AlertDialog) shown;
            }
        }
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting requests the camera permission and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
