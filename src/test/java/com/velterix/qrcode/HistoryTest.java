/*
 * Drives the History tab of MainActivity end to end under Robolectric: backup and import,
 * spreadsheet export, filter chips, delete with undo, and delete-all. Before each test three items
 * are saved straight to CodeStore at timestamps 1000, 2000 and 3000, then the activity is built
 * and the pager moved to the History page so its HistoryFragment loads them. Tests act through
 * activity or fragment methods that open confirm dialogs, press the positive button with confirm,
 * and then read both the store and the list the adapter holds. Because the list is newest first,
 * shown() returns the plain text, then the phone number, then the URL.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import adapter.HistoryAdapter;
import app.history.HistoryFragment;
import com.google.android.material.chip.Chip;
import com.velterix.qrcode.barcode.reader.scanner.R;
import com.velterix.qrcode.history.CustomRecyclerView;
import data.CodeStore;
import data.HistoryItem;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context as the activity, so the tests rely on the History page
     * reading the items saved through it.
     */
    private final CodeStore store = new CodeStore(ctx);
    private MainActivity activity;
    private HistoryFragment history;

    /**
     * Saves an item whose note comes from its time (1000 gives "note 1000"), so a backup round
     * trip can tell rows apart by note as well as by timestamp.
     */
    private HistoryItem item(long time, HistoryItem.ItemType type, String content, boolean created, boolean starred) {
        HistoryItem item = new HistoryItem();
        item.timestamp = time;
        item.type = type;
        item.content = content;
        item.format = ctx.getString(R.string.format_QR_CODE);
        item.note = "note " + time;
        item.created = created;
        item.starred = starred;
        store.save(item);
        return item;
    }

    /**
     * Runs every task queued on the main looper, so whatever clicks and dialogs queued there has
     * finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openHistoryTab() {
        // Camera and storage are granted before the activity is built, so these tests do not
        // depend on permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the TEL item is both created and starred; the chip and spreadsheet tests rely on
        // that.
        item(1000, HistoryItem.ItemType.URL, "https://example.com/", false, false);
        item(2000, HistoryItem.ItemType.TEL, "tel:0312345678", true, true);
        item(3000, HistoryItem.ItemType.TEXT, "plain", false, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        idle();
        // The fragment is found by type among the attached fragments, so history stays null if the
        // page never attached.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment) history = (HistoryFragment) f;
        }
    }

    /**
     * A RecyclerView that has not been laid out has no children, so it is measured and laid out at
     * a fixed 480 by 2000 pixels; this creates the view holders that the delete test looks up by
     * position.
     */
    private CustomRecyclerView list() {
        CustomRecyclerView list = history.getView().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Reads the adapter's current items rather than the store, so it shows what the filters and
     * the undo did to the list.
     */
    private List<String> shown() {
        List<String> contents = new ArrayList<>();
        for (HistoryItem item : ((HistoryAdapter) list().getAdapter()).getItems()) contents.add(item.content);
        return contents;
    }

    /**
     * Presses the positive button of the dialog shown most recently, so each call must come
     * straight after the action that opened that dialog.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void backupThenImportGivesBackEveryColumn() throws Exception {
        // before holds the three items newest first, the order in which the after list is compared
        // index by index.
        List<HistoryItem> before = store.getAll();
        activity.confirmBackup();
        confirm();
        // The store is emptied and a GEO item added so the import can be seen to replace the
        // history: afterwards only the three backed-up rows remain and the GEO item is gone.
        store.deleteAll();
        item(9000, HistoryItem.ItemType.GEO, "geo:1,2", false, false);

        activity.confirmHistoryImport();
        confirm();
        List<HistoryItem> after = store.getAll();
        assertEquals(before.size(), after.size());
        for (int i = 0; i < before.size(); i++) {
            HistoryItem a = before.get(i), b = after.get(i);
            assertEquals(a.timestamp, b.timestamp);
            assertEquals(a.created, b.created);
            assertEquals(a.format, b.format);
            assertEquals(a.starred, b.starred);
            assertEquals(a.note, b.note);
            assertEquals(a.type, b.type);
            assertEquals(a.content, b.content);
        }
        // The list on screen is refreshed as well as the store.
        assertEquals(3, shown().size());

        // A backup with a broken row leaves the history as it is and says so
        File backup = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "backup.csv");
        // Appends a row that cannot be read as an item to the backup written above in the app's
        // external Pictures directory.
        Files.write(backup.toPath(), "later,x\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        store.deleteAll();
        item(9000, HistoryItem.ItemType.GEO, "geo:1,2", false, false);
        activity.confirmHistoryImport();
        confirm();
        // The failed import leaves only the GEO item saved just before it.
        assertEquals(1, store.getAll().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(ctx.getString(R.string.unexpected_error), message.getText().toString());
    }

    @Test
    public void xlsxExportHoldsOneRowPerItem() throws Exception {
        activity.confirmFiledumpExport();
        confirm();
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Filtering on the extension counts only workbooks, and the export must have written
        // exactly one.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".xlsx"));
        assertEquals(1, files.length);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(files[0]))) {
            Sheet sheet = book.getSheetAt(0);
            // A header row plus one row for each of the three items gives 4 rows.
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            // Row 1 is the newest item, the plain text at 3000, with its content in column 6 and
            // the scan label in column 1; row 2 is the created and starred TEL item, so it shows
            // the create and star labels.
            assertEquals("plain", sheet.getRow(1).getCell(6).getStringCellValue());
            assertEquals(ctx.getString(R.string.scan), sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals(ctx.getString(R.string.create), sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals(ctx.getString(R.string.star), sheet.getRow(2).getCell(3).getStringCellValue());
        }
    }

    @Test
    public void chipsFilterByKindAndStar() {
        View root = history.getView();
        // The URL chip is visible because a URL item exists; the SMS chip is hidden because there
        // is no SMS item.
        assertEquals(View.VISIBLE, root.findViewById(R.id.chip_url).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.chip_sms).getVisibility());

        Chip url = root.findViewById(R.id.chip_url);
        url.performClick();
        assertEquals(List.of("https://example.com/"), shown());
        Chip like = root.findViewById(R.id.chip_like);
        // Adding the star chip widens the URL filter rather than narrowing it: the starred TEL
        // item joins, newest first.
        like.performClick();
        assertEquals(List.of("tel:0312345678", "https://example.com/"), shown());
        url.performClick();
        // With URL off only the star filter remains; turning that off too shows all three items
        // again.
        assertEquals(List.of("tel:0312345678"), shown());
        like.performClick();
        assertEquals(3, shown().size());
    }

    @Test
    public void deleteThenUndoLeavesTheList() {
        List<String> before = shown();
        // Position 1 is the TEL item at 2000; its delete button removes it from both the list and
        // the store at once.
        list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ib_delete).performClick();
        idle();
        assertEquals(List.of("plain", "https://example.com/"), shown());
        assertEquals(2, store.getAll().size());

        // The snackbar's undo puts the item back in its old position and back in the store.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(before, shown());
        assertEquals(3, store.getAll().size());
    }

    @Test
    public void deleteAllEmptiesTheStore() {
        // Label index 2 of the floating action menu is the delete-all entry, which asks for
        // confirmation first.
        history.onRFACItemLabelClick(2, null);
        confirm();
        assertTrue(store.getAll().isEmpty());
        assertTrue(shown().isEmpty());
        // With no items left, the empty-history message is shown.
        assertEquals(View.VISIBLE, history.getView().findViewById(R.id.tv_message).getVisibility());
    }
}
