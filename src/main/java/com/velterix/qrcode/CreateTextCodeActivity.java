/*
 * Lets the user enter or receive text, pick a barcode format, and open ImageViewActivity with a
 * HistoryItem once the text proves encodable in that format. onCreate fills the text field from
 * the launching intent: a vCard stream, shared text, a shared text file, or, when the intent has
 * no MIME type, an item passed for editing. Back and the toolbar's home button both go through
 * confirmExit, which offers to save a new item or update the edited one through CodeStore. Ads are
 * requested on the first window focus and again after a configuration change, and the controller
 * is paused, resumed and destroyed with the activity.
 */
package com.velterix.qrcode;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.ScanUtils;

import data.CodeStore;
import data.HistoryItem;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

public class CreateTextCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * True only when the intent carries EXTRA_EDIT_MODE; it makes onClick change savedCode in
     * place and makes confirmExit call update instead of save.
     */
    private boolean editMode;

    /**
     * Item handed to ImageViewActivity and stored on exit; built by onClick in create mode, or
     * read from the intent in edit mode.
     */
    private HistoryItem savedCode;
    /**
     * Set only after a successful generate, so leaving before that never offers to save.
     */
    private boolean codeGenerated;
    /**
     * Kept so onDestroy can dismiss a dialog still on screen.
     */
    private AlertDialog saveDialog;

    private NativeAdController adManager;
    /**
     * Makes onWindowFocusChanged load ads just once until onConfigurationChanged clears it.
     */
    private boolean adsRequested;

    /**
     * Creates a controller only when the availability is neither NOT_NEED nor WARNING and the
     * layout has an ads container; every other case returns with no ad shown.
     */
    private void loadAds() {
        AdChecker adChecker = new AdChecker(this);
        AdAvailability availability = adChecker.check();
        if (availability == AdAvailability.NOT_NEED) {
            return;
        }

        LinearLayout container = this.findViewById(R.id.linearLayout_ads_area);
        if (container == null) {
            return;
        }

        if (availability == AdAvailability.WARNING) {
            return;
        }

        // A controller from an earlier load is released before it is replaced.
        if (this.adManager != null) {
            this.adManager.destroy();
        }
        this.adManager = new NativeAdController(this, container, this.getString(R.string.admob_native_advance_id));
        this.adManager.load();
    }

    private void setupToolbar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            String title = this.getString(R.string.create_code) + " - " + this.getString(R.string.text);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void confirmExit() {
        // The dialog appears only after a successful generate and when the item's content is
        // non-empty; otherwise the activity closes at once.
        if (this.codeGenerated && this.savedCode != null && this.savedCode.content != null && !this.savedCode.content.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.confirm_create_code_save);

            builder.setNegativeButton(R.string.no, (DialogInterface dialog, int which) -> this.finish());

            builder.setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                CodeStore codeStore = new CodeStore(this);
                if (this.editMode) {
                    codeStore.update(this.savedCode);
                } else {
                    codeStore.save(this.savedCode);
                }
                this.finish();
            });

            // The built dialog is kept in a field before it is shown, and the finishing check
            // stops a window from opening for an activity already closing.
            this.saveDialog = builder.create();
            if (!this.isFinishing()) {
                this.saveDialog.show();
            }
        } else {
            this.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the create button is handled; any other view that shares this listener is ignored.
        if (v.getId() == R.id.btn_create_code) {
            String contents = ((EditText) this.findViewById(R.id.et_text_contents)).getText().toString();

            Spinner spinner = this.findViewById(R.id.spinner_code_format);
            int position = spinner.getSelectedItemPosition();

            // The spinner position indexes list_entries_codes, so that array must list formats in
            // the same order as the spinner's entries; the TypedArray is recycled once the string
            // is read.
            TypedArray resourceFormats = this.getResources().obtainTypedArray(R.array.list_entries_codes);
            String selectedFormat = resourceFormats.getString(position);

            BarcodeFormat codeFormat = ScanUtils.parseBarcodeFormat(this, selectedFormat);
            resourceFormats.recycle();

            // The bitmap is made only as a check and then dropped; a null result counts as text
            // that cannot be encoded in the chosen format, and the user sees a snackbar instead.
            if (ScanUtils.generateBarcodeBitmap(this, contents, codeFormat, 1.0f) == null) {
                LinearLayout rootView = this.findViewById(R.id.layout_main);
                Snackbar snackbar = Snackbar.make(rootView, this.getString(R.string.create_code_error), Snackbar.LENGTH_LONG);
                snackbar.setAction(android.R.string.ok, null);
                snackbar.show();
                return;
            }

            this.codeGenerated = true;
            if (!this.editMode) {
                // A new item is built from a Result that has no raw bytes or result points, only
                // the text and format.
                this.savedCode = ScanUtils.createScanHistoryItem(this, true, new Result(contents, null, null, codeFormat), contents, codeFormat, false);
            } else {
                // In edit mode the existing item is changed in place, and its format is stored as
                // the spinner's resource string rather than the parsed format.
                this.savedCode.content = contents;
                this.savedCode.format = selectedFormat;
                this.savedCode.modified = true;
            }

            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("EXTRA_DATA", this.savedCode);
            this.startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The flag is cleared and ads are reloaded at once; because the flag stays false, the next
        // focus gain loads them again and then sets it.
        this.adsRequested = false;
        this.loadAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_text_code);
        this.setupToolbar();

        this.adsRequested = false;
        this.codeGenerated = false;

        Button btnEncode = this.findViewById(R.id.btn_create_code);
        btnEncode.setOnClickListener(this);

        Intent intent = this.getIntent();
        String type = intent.getType();
        // Intents with a non-text MIME type leave the field empty; a null type passes this check
        // and reaches the edit branch below.
        if (type != null && !type.contains("text/")) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A vCard arrives as a stream URI, not as text, so it is read through the content
            // resolver.
            if (type != null && type.equals("text/x-vcard")) {
                Uri vcardUri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                if (vcardUri != null) {
                    ContentResolver resolver = this.getContentResolver();
                    // If the open fails the error is only logged, the stream stays null, and the
                    // field keeps its text.
                    InputStream is = null;
                    try {
                        is = resolver.openInputStream(vcardUri);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }

                    if (is != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        // The try-with-resources closes the stream; on an IOException the bytes
                        // read so far are still decoded and shown.
                        try (InputStream vcardStream = is) {
                            int c;
                            // read() returns one byte (0–255), or -1 at the end. The bytes are
                            // collected and then read as UTF-8 text.
                            while ((c = vcardStream.read()) != -1) {
                                buffer.write(c);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        String vcard = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                        ((EditText) this.findViewById(R.id.et_text_contents)).setText(vcard);
                    }
                }
            } else if (type != null && type.contains("text/")) {
                // Shared text wins over a shared file; the stream is used only when EXTRA_TEXT is
                // absent.
                CharSequence text = bundle.getCharSequence(Intent.EXTRA_TEXT);
                if (text != null) {
                    ((EditText) this.findViewById(R.id.et_text_contents)).setText(text);
                } else {
                    // Without storage permissions the file is not read here; both permissions are
                    // requested with request code 0.
                    if (ScanUtils.hasStoragePermissions(this)) {
                        Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                        if (uri != null) {
                            String filePath = ScanUtils.getFilePath(this, uri);
                            // A URI that cannot be resolved to a path leaves the field unchanged.
                            if (filePath == null) {
                                return;
                            }

                            File file = new File(filePath);
                            // Stays null for an empty file, so the field is then left as is; lines
                            // "a" and "b" give "a\nb", and a trailing newline is dropped.
                            String line = null;

                            // Every line of the file is kept, joined by \n
                            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                                String temp;
                                while ((temp = br.readLine()) != null) {
                                    line = line == null ? temp : line + "\n" + temp;
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            if (line != null) {
                                ((EditText) this.findViewById(R.id.et_text_contents)).setText(line);
                            }
                        }
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 0);
                    }
                }
            } else {
                // Reached only when the intent has no MIME type; in create mode the item is
                // replaced on the first successful generate.
                this.savedCode = (HistoryItem) this.getIntent().getSerializableExtra("EXTRA_DATA");
                this.editMode = this.getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);

                if (this.savedCode != null && this.editMode) {
                    ((EditText) this.findViewById(R.id.et_text_contents)).setText(this.savedCode.content);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The ad controller and any open dialog are released before the base class tears the
        // activity down.
        if (this.adManager != null) {
            this.adManager.destroy();
        }

        if (this.saveDialog != null && this.saveDialog.isShowing()) {
            this.saveDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the default finish does not run; confirmExit
        // decides whether to ask first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.confirmExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.confirmExit();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ad playback follows the activity's lifecycle through pause and resume.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Ads load on the first focus gain, after the layout is attached, and not again until the
        // flag is cleared.
        if (hasFocus && !this.adsRequested) {
            this.loadAds();
            this.adsRequested = true;
        }
    }
}
