/*
 * Shows one saved scan, with its note, decoded text, format and a list of actions, and writes a
 * note change or a deletion back to CodeStore when the screen closes. onCreate reads the
 * HistoryItem from the EXTRA_DATA extra and keeps a copy of its note so that finish() can tell
 * whether the note changed; a missing item sets errorStatus and closes at once. setupViews builds
 * the action rows whose order MenuItemClickListener depends on. finish() sends the item, the
 * operation and two flags back to the caller. A native ad loads on the first window focus and
 * again after a configuration change, and it is paused, resumed and destroyed along with the
 * activity.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.preference.PreferenceManager;

import com.velterix.qrcode.barcode.reader.scanner.R;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

import data.CodeStore;
import data.HistoryItem;

import app.history.ScanUtils;

import java.util.ArrayList;

public class ResultActivity extends BaseActivity {
    /**
     * Set only by the delete dialog's OK button; it makes finish() delete instead of save and
     * report "DELETE".
     */
    private boolean deleteRequested;
    /**
     * True when no item arrived; finish() then skips every CodeStore call.
     */
    private boolean errorStatus;
    /**
     * Keeps the note and content as they arrived; finish() compares the edited note with this
     * note.
     */
    private HistoryItem originalResult;
    /**
     * Holds whichever confirmation dialog was created last, either the delete dialog here or the
     * Wi-Fi dialog from MenuItemClickListener, so onDestroy can dismiss it.
     */
    AlertDialog deleteDialog;
    /**
     * Package-visible because MenuItemClickListener and WifiConnectListener read it directly.
     */
    HistoryItem scanResult;
    private NativeAdController adManager;
    /**
     * Keeps onWindowFocusChanged from loading again on every focus gain; onConfigurationChanged
     * clears it.
     */
    private boolean adsRequested;

    /**
     * Asks before deleting. OK only sets the flag and closes, so the CodeStore delete itself
     * happens in finish().
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.code_delete_title);
        builder.setMessage(R.string.code_delete_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResultActivity.this.deleteRequested = true;
                ResultActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        this.deleteDialog = builder.create();
        // A dialog is not shown for an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        this.deleteDialog.show();
    }

    /**
     * Fills the ads area with a native ad unless AdChecker answers NOT_NEED or WARNING, or the
     * layout has no ads area.
     */
    private void loadAds() {
        AdAvailability status = new AdChecker(this).check();
        if (status == AdAvailability.NOT_NEED) {
            return;
        }
        LinearLayout linearLayout = findViewById(R.id.linearLayout_ads_area);
        if (linearLayout == null) {
            return;
        }
        if (status == AdAvailability.WARNING) {
            return;
        }
        // A controller from an earlier load is released before it is replaced.
        if (this.adManager != null) {
            this.adManager.destroy();
        }
        // The ad unit id comes from a string resource, and the controller draws into the ads
        // layout it was given.
        this.adManager = new NativeAdController(this, linearLayout, getString(R.string.admob_native_advance_id));
        this.adManager.load();
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Linear barcode formats get the stored format string as their title; other formats
            // get a label for the content type taken from ScanUtils.
            if (ScanUtils.isLinearFormat(ScanUtils.parseBarcodeFormat(this, this.scanResult.format))) {
                actionBar.setTitle(this.scanResult.format);
            } else {
                actionBar.setTitle(ScanUtils.getTypeLabelResId(this.scanResult.type));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupViews() {
        EditText editText = findViewById(R.id.et_note);
        // An empty note shows the raw content instead. Because finish() compares this field with
        // the original note, leaving without an edit then stores the content as the note.
        if (this.scanResult.note.equals("")) {
            editText.setText(this.scanResult.content);
        } else {
            editText.setText(this.scanResult.note);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        TextView textView = findViewById(R.id.tv_code_info_text);
        // Detail mode shows the raw content; otherwise ScanUtils formats the text, and a null or
        // empty result falls back to the raw content.
        if (preferences.getBoolean("key_checkbox_result_detail_mode", false)) {
            textView.setText(this.scanResult.content);
        } else {
            String resultText = ScanUtils.getResultText(this, this.scanResult);
            if (resultText == null || resultText.equals("")) {
                resultText = this.scanResult.content;
            }
            textView.setText(resultText);
        }
        // Only URL and TEXT codes get clickable links.
        if (this.scanResult.type == HistoryItem.ItemType.URL || this.scanResult.type == HistoryItem.ItemType.TEXT) {
            Linkify.addLinks(textView, Linkify.ALL);
        }
        TextView formatView = findViewById(R.id.tv_code_info_format);
        String formatText = this.scanResult.format;
        // When ScanUtils recognises the format and content as an ISBN, the label becomes "ISBN(" +
        // format + ")", so a format string X shows as ISBN(X).
        if (ScanUtils.isIsbn(ScanUtils.parseBarcodeFormat(this, formatText), this.scanResult.content)) {
            formatText = "ISBN(" + formatText + ")";
        }
        // Appends to the label text already in the layout instead of replacing it.
        formatView.setText(formatView.getText() + formatText);
        NonScrollListView nonScrollListView = findViewById(R.id.listView);
        // Without the list view in the layout, no action rows are built or wired.
        if (nonScrollListView == null) {
            return;
        }
        // The first two entries are always "show image" and "edit"; the rest depend on the code type.
        ArrayList<MenuItemData> menuItems = new ArrayList<>();
        MenuItemData showImageItem = new MenuItemData();
        showImageItem.title = getString(R.string.show_image);
        showImageItem.icon = getResources().getDrawable(R.drawable.action_menu_show_image);
        menuItems.add(showImageItem);
        MenuItemData editItem = new MenuItemData();
        editItem.title = getString(R.string.edit);
        editItem.icon = getResources().getDrawable(R.drawable.action_menu_edit);
        menuItems.add(editItem);
        // Row 2 depends on the type. EMAIL, SMS and TEL also get a row 3 for the address book,
        // which MenuItemClickListener handles by position.
        if (this.scanResult.type == HistoryItem.ItemType.URL) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.open_with_browser);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_open);
            menuItems.add(actionItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.EMAIL) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_email);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_email);
            menuItems.add(actionItem);
            MenuItemData addressBookItem = new MenuItemData();
            addressBookItem.title = getString(R.string.send_address_book);
            addressBookItem.icon = getResources().getDrawable(R.drawable.action_menu_contact);
            menuItems.add(addressBookItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.SMS) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_sms);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_sms);
            menuItems.add(actionItem);
            MenuItemData addressBookItem = new MenuItemData();
            addressBookItem.title = getString(R.string.send_address_book);
            addressBookItem.icon = getResources().getDrawable(R.drawable.action_menu_contact);
            menuItems.add(addressBookItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.CALENDAR) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_calender);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_calendar);
            menuItems.add(actionItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.ADDRESS) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_address_book);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_contact);
            menuItems.add(actionItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.TEL) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_tel);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_phone);
            menuItems.add(actionItem);
            MenuItemData addressBookItem = new MenuItemData();
            addressBookItem.title = getString(R.string.send_address_book);
            addressBookItem.icon = getResources().getDrawable(R.drawable.action_menu_contact);
            menuItems.add(addressBookItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.WIFI) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_wifi);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_wifi);
            menuItems.add(actionItem);
        } else if (this.scanResult.type == HistoryItem.ItemType.GEO) {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.send_geo);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_map);
            menuItems.add(actionItem);
        } else {
            MenuItemData actionItem = new MenuItemData();
            actionItem.title = getString(R.string.search_with_browser);
            actionItem.icon = getResources().getDrawable(R.drawable.action_menu_search);
            menuItems.add(actionItem);
        }
        // The main layout goes to the click listener as the anchor for the Wi-Fi snackbar.
        LinearLayout linearLayout = findViewById(R.id.layout_main);
        nonScrollListView.setAdapter(new ResultMenuAdapter(this, R.layout.listview_result_menu_item, menuItems));
        nonScrollListView.setFastScrollEnabled(true);
        nonScrollListView.setItemsCanFocus(true);
        // Row clicks are forwarded by ResultMenuAdapter through performItemClick and arrive here
        // with the row's position.
        nonScrollListView.setOnItemClickListener(new MenuItemClickListener(this, linearLayout));
    }

    /**
     * Persists edits and reports back to the caller; the up arrow, the delete dialog and the edit
     * row all leave through here.
     */
    @Override
    public void finish() {
        CodeStore codeStore = new CodeStore(this);
        boolean updated = false;
        // On the error path scanResult is null, so nothing is stored and the result intent carries
        // no item.
        if (!this.errorStatus) {
            if (this.deleteRequested) {
                codeStore.delete(this.scanResult);
            } else {
                // Save the note only when it was changed.
                boolean changed = true;
                EditText editText = findViewById(R.id.et_note);
                // The field's current text overwrites the item's note before the comparison, so
                // the item sent back always carries the on-screen note.
                this.scanResult.note = editText.getText().toString();
                if (this.scanResult.note.equals(this.originalResult.note)) {
                    changed = false;
                }
                if (changed) {
                    codeStore.update(this.scanResult);
                }
                // Reported as true only when CodeStore.update ran; a deletion or an error leaves
                // it false.
                updated = changed;
            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        // "UPDATE" is sent even when nothing was saved; EXTRA_DATA_UPDATED tells the two cases
        // apart.
        intent.putExtra("EXTRA_OPERATION", this.deleteRequested ? "DELETE" : "UPDATE");
        intent.putExtra("EXTRA_DATA_UPDATED", updated);
        intent.putExtra("EXTRA_DATA", this.scanResult);
        intent.putExtra("EXTRA_ERROR_STATUS", this.errorStatus);
        // RESULT_OK is sent in every case, errors included.
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Clearing the flag also lets the next focus gain load again, and loadAds then destroys this
     * controller before making a new one.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.adsRequested = false;
        loadAds();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_result);
        this.errorStatus = false;
        Intent intent = getIntent();
        // A missing or absent extra gives null and takes the error path below.
        this.scanResult = (HistoryItem) intent.getSerializableExtra("EXTRA_DATA");
        if (this.scanResult == null) {
            this.errorStatus = true;
            finish();
            return;
        }
        // Only the note and content are copied, which is all finish() compares.
        this.originalResult = new HistoryItem();
        this.originalResult.note = this.scanResult.note;
        this.originalResult.content = this.scanResult.content;
        this.adsRequested = false;
        this.deleteRequested = false;
        // Both setup steps read scanResult, so they must run after the null check.
        setupToolbar();
        setupViews();
    }

    /**
     * The share action sends the raw content as plain text, not the formatted text shown on
     * screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_result, menu);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        ShareActionProvider shareActionProvider = new ShareActionProvider(this);
        MenuItemCompat.setActionProvider(shareItem, shareActionProvider);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, this.scanResult.content);
        intent.setType("text/plain");
        shareActionProvider.setShareIntent(intent);
        return true;
    }

    /**
     * The ad controller is released and any dialog still showing is dismissed, so neither stays
     * tied to the destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (this.adManager != null) {
            this.adManager.destroy();
        }
        if (this.deleteDialog != null && this.deleteDialog.isShowing()) {
            this.deleteDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The delete item only opens the dialog; any other item falls through to the superclass.
        int itemId = menuItem.getItemId();
        // The up arrow leaves through finish(), so the note is saved.
        if (itemId != android.R.id.home) {
            if (itemId != R.id.action_delete) {
                return super.onOptionsItemSelected(menuItem);
            }
            showDeleteDialog();
            return true;
        }
        finish();
        return true;
    }

    /**
     * Ad playback follows the activity lifecycle through pause and resume.
     */
    @Override
    public void onPause() {
        if (this.adManager != null) {
            this.adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adManager != null) {
            this.adManager.resume();
        }
    }

    /**
     * Ads load on the first focus gain rather than in onCreate, when the ads area is on screen;
     * the flag is set after the load to block repeats.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !this.adsRequested) {
            loadAds();
            this.adsRequested = true;
        }
    }

    /**
     * Builds each action row from a MenuItemData and routes clicks on the row's inner layout back
     * to the list.
     */
    private class ResultMenuAdapter extends ArrayAdapter<MenuItemData> {
        private LayoutInflater inflater;

        ResultMenuAdapter(Context context, int resource, ArrayList<MenuItemData> items) {
            super(context, resource, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            MenuItemData item = getItem(position);
            // A recycled row view is reused, and only a new one is inflated.
            if (view == null) {
                view = this.inflater.inflate(R.layout.listview_result_menu_item, null);
            }
            // Forward clicks on the row layout to the list's item click listener.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    ((ListView) parent).performItemClick(clicked, position, clicked.getId());
                }
            };
            ImageView imageView = view.findViewById(R.id.iv_thumbnail);
            TextView textView = view.findViewById(R.id.tv_name);
            // The inner layout would otherwise take the click itself, so it forwards the tap to
            // performItemClick with this row's position.
            view.findViewById(R.id.linear_layout_main).setOnClickListener(onClickListener);
            if (item != null) {
                imageView.setImageDrawable(item.icon);
                textView.setText(item.title);
            }
            return view;
        }
    }

    /**
     * Plain holder for a row's title and icon, filled in setupViews.
     */
    private class MenuItemData {
        private Drawable icon;
        private String title;
    }
}
