/*
 * Builds a Wi-Fi QR code from an SSID, password and security type, checks that it encodes, and
 * opens ImageViewActivity with the resulting HistoryItem. In edit mode the received item's content
 * is parsed with ZXing's ResultParser to pre-fill the fields and select the spinner entry, and
 * later changes go into that item. Back and the home button pass through confirmExit, which offers
 * to save a new item or update the edited one through CodeStore. Ads load on first focus and again
 * after a configuration change.
 */
package com.velterix.qrcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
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

import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.client.result.ResultParser;

import a8.WifiStringBuilder;

import app.history.ScanUtils;

import data.CodeStore;
import data.HistoryItem;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

public class CreateWiFiCodeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * True only when EXTRA_EDIT_MODE is set; it selects update over save and in-place changes over
     * a new item.
     */
    private boolean editMode;

    /**
     * Item shown by ImageViewActivity and stored on exit.
     */
    private HistoryItem savedCode;
    /**
     * Stays false until a code has been generated, so an unchanged screen exits without asking.
     */
    private boolean codeGenerated;
    private AlertDialog saveDialog;

    private NativeAdController adManager;
    private boolean adsRequested;

    /**
     * Returns early for NOT_NEED, for a layout without an ads container, and for WARNING; only the
     * remaining case replaces the controller.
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
            String title = this.getString(R.string.create_code) + " - " + this.getString(R.string.wifi);
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void confirmExit() {
        // Without a successful generate or with empty content, leaving needs no confirmation.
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
            EditText editTextSSID = this.findViewById(R.id.et_ssid);
            String ssid = editTextSSID.getText().toString();
            // The SSID, and the password unless the type is the open "nopass", must be non-empty.
            // The first empty field gets the error, and nothing is generated.
            if (ssid.length() == 0) {
                editTextSSID.setError(this.getString(R.string.create_code_error));
                return;
            } else {
                editTextSSID.setError(null);
            }

            EditText editTextPassword = this.findViewById(R.id.et_password);
            String password = editTextPassword.getText().toString();
            int typePosition = ((Spinner) this.findViewById(R.id.spinner_wifi_type)).getSelectedItemPosition();
            // The selected position indexes list_values_wifi, so the spinner entries must follow
            // that array's order; only the value "nopass" allows an empty password.
            if (password.length() == 0 && !this.getResources().getStringArray(R.array.list_values_wifi)[typePosition].equals("nopass")) {
                editTextPassword.setError(this.getString(R.string.create_code_error));
                return;
            } else {
                editTextPassword.setError(null);
            }

            Spinner spinner = this.findViewById(R.id.spinner_wifi_type);
            int position = spinner.getSelectedItemPosition();
            // The same position picks the type string passed to the builder, and the TypedArray is
            // recycled right after.
            TypedArray resourcesValues = this.getResources().obtainTypedArray(R.array.list_values_wifi);
            String selectedValue = resourcesValues.getString(position);
            resourcesValues.recycle();

            WifiStringBuilder wifiStringBuilder = new WifiStringBuilder();
            wifiStringBuilder.setSsid(ssid);
            wifiStringBuilder.setPassword(password);
            wifiStringBuilder.setType(selectedValue);

            BarcodeFormat format = BarcodeFormat.QR_CODE;
            // The built string is encoded once as a check; a null bitmap counts as failure, shows
            // a snackbar and stops before any state changes.
            if (ScanUtils.generateBarcodeBitmap(this, wifiStringBuilder.build(), format, 1.0f) == null) {
                LinearLayout rootView = this.findViewById(R.id.layout_main);
                Snackbar snackbar = Snackbar.make(rootView, this.getString(R.string.create_code_error), Snackbar.LENGTH_LONG);
                snackbar.setAction(android.R.string.ok, null);
                snackbar.show();
                return;
            }

            this.codeGenerated = true;
            // build() runs again for the stored text, so it must give the same string each time
            // for the same fields.
            Result contents = new Result(wifiStringBuilder.build(), null, null, format);

            if (!this.editMode) {
                // A new item is made from a QR_CODE Result carrying only the built text.
                this.savedCode = ScanUtils.createScanHistoryItem(this, true, contents, contents.getText(), contents.getBarcodeFormat(), false);
            } else {
                // In edit mode the item keeps its format and gets the newly built content.
                this.savedCode.content = contents.getText();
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
        // The reload runs at once, and the cleared flag lets the next focus gain load ads again.
        this.adsRequested = false;
        this.loadAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_create_wifi_code);

        this.adsRequested = false;
        this.codeGenerated = false;

        Button btnEncode = this.findViewById(R.id.btn_create_code);
        btnEncode.setOnClickListener(this);

        // The toolbar is looked up in the inflated layout, so this must follow setContentView.
        this.setupToolbar();

        this.savedCode = (HistoryItem) this.getIntent().getSerializableExtra("EXTRA_DATA");
        this.editMode = this.getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);

        if (this.savedCode != null && this.editMode) {
            // The stored content is wrapped as a QR_CODE Result so ResultParser can parse it as
            // Wi-Fi data; the cast expects it to yield a WifiParsedResult.
            Result contents = new Result(this.savedCode.content, null, null, BarcodeFormat.QR_CODE);

            WifiParsedResult wifiConfig = (WifiParsedResult) ResultParser.parseResult(contents);
            ((EditText) this.findViewById(R.id.et_ssid)).setText(wifiConfig.getSsid());
            ((EditText) this.findViewById(R.id.et_password)).setText(wifiConfig.getPassword());

            // Map the network encryption type to its spinner position
            int selectedIndex = 0;
            // getNetworkEncryption() must not be null here, since a switch on a null string throws. An
            // unmatched type keeps position 0.
            switch (wifiConfig.getNetworkEncryption()) {
                // These positions must match the order of list_values_wifi for onClick to read
                // back the same type.
                case "WPA/WPA2":
                    selectedIndex = 0;
                    break;
                case "WEP":
                    selectedIndex = 1;
                    break;
                case "nopass":
                    selectedIndex = 2;
                    break;
            }

            ((Spinner) this.findViewById(R.id.spinner_wifi_type)).setSelection(selectedIndex);
        }
    }

    @Override
    public void onDestroy() {
        // The ad controller and a visible dialog are released before the base class is destroyed.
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
        // Consuming the back key hands exit handling to confirmExit.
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
        // Forwarding pause and resume keeps the ad controller in step with the activity.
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

        // The flag keeps ads from loading on every focus gain.
        if (hasFocus && !this.adsRequested) {
            this.loadAds();
            this.adsRequested = true;
        }
    }
}
