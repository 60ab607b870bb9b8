/*
 * Lets the user enter a URL, checks it, wraps it in a QR_CODE HistoryItem, and opens
 * ImageViewActivity to show the code. When launched with EXTRA_EDIT_MODE and an item in
 * EXTRA_DATA, the field is pre-filled and later changes go into that same item. Back and the home
 * button pass through confirmExit, which after a generate offers to save a new item or update the
 * edited one through CodeStore. Ad loading and lifecycle forwarding follow the same pattern as the
 * other create screens.
 */
package com.velterix.qrcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.ScanUtils;

import data.CodeStore;
import data.HistoryItem;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

public class CreateUrlCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Chooses between building a new item and changing the received one, and between save and
     * update on exit.
     */
    private boolean editMode;

    private HistoryItem savedCode;
    private boolean codeGenerated;
    private AlertDialog saveDialog;

    private NativeAdController adManager;
    private boolean adsRequested;

    private boolean isValidUrl(String url) {
        return url.length() != 0 && URLUtil.isValidUrl(url);
    }

    /**
     * Only an availability other than NOT_NEED and WARNING, together with an ads container, leads
     * to a load.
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
            String title = this.getString(R.string.create_code) + " - " + this.getString(R.string.url);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public void confirmExit() {
        // Asks to save only after a successful generate with non-empty content; otherwise it
        // simply finishes.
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
        if (v.getId() == R.id.btn_create_code) {
            EditText editTextUrl = this.findViewById(R.id.et_url);
            String url = editTextUrl.getText().toString();

            // An invalid URL marks the field with an error and stops; a valid one clears any
            // earlier error.
            if (!this.isValidUrl(url)) {
                editTextUrl.setError(this.getString(R.string.create_code_error));
                return;
            } else {
                editTextUrl.setError(null);
            }

            // Unlike the text screen, no bitmap test runs here; passing the URL check is enough.
            this.codeGenerated = true;

            if (!this.editMode) {
                // New items are always QR_CODE; in edit mode only the content changes and the
                // stored format is kept.
                Result contents = new Result(url, null, null, BarcodeFormat.QR_CODE);
                this.savedCode = ScanUtils.createScanHistoryItem(this, true, contents, contents.getText(), contents.getBarcodeFormat(), false);
            } else {
                this.savedCode.content = url;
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
        // Clearing the flag lets the next focus gain load ads once more after the immediate
        // reload.
        this.adsRequested = false;
        this.loadAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_url_code);

        this.adsRequested = false;
        this.codeGenerated = false;

        Button btnEncode = this.findViewById(R.id.btn_create_code);
        btnEncode.setOnClickListener(this);

        // The toolbar is set up after setContentView because it is looked up in the inflated
        // layout.
        this.setupToolbar();

        // EXTRA_DATA is read whatever the intent, but the field is filled only when edit mode is
        // also set.
        this.savedCode = (HistoryItem) this.getIntent().getSerializableExtra("EXTRA_DATA");
        this.editMode = this.getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);

        if (this.savedCode != null && this.editMode) {
            ((EditText) this.findViewById(R.id.et_url)).setText(this.savedCode.content);
        }
    }

    @Override
    public void onDestroy() {
        // The ad controller is destroyed and an open dialog dismissed before the base class runs.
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
        // The back key is consumed so that confirmExit, not the default handling, ends the
        // activity.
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
        // Pause and resume are forwarded so the ad controller follows the activity.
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

        // Ads are requested once, on the first focus gain.
        if (hasFocus && !this.adsRequested) {
            this.loadAds();
            this.adsRequested = true;
        }
    }
}
