/*
 * Lets the user crop an image handed over by an intent and decodes a barcode from the cropped area
 * each time the image finishes loading or the crop window changes. The latest decode is kept in
 * scanResult and summarised on the button; tapping the button turns it into a HistoryItem and
 * opens ResultActivity. The image URI comes from the IMAGE_URI extra when the intent type is
 * "uri", or from EXTRA_STREAM when the type contains "image/"; for any other type the views are
 * not set up.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import data.HistoryItem;

import app.history.ScanUtils;

public class ScanImageActivity extends BaseActivity implements CropImageView.OnSetCropWindowChangeListener, CropImageView.OnSetImageUriCompleteListener, View.OnClickListener {
    private CropImageView cropImageView;
    private Result scanResult;
    private Button scanButton;

    /**
     * Does nothing until onCreate has found the views, or when the crop rectangle is empty.
     */
    private void scanCroppedImage() {
        if (this.cropImageView != null && this.scanButton != null) {
            Rect cropRect = this.cropImageView.getCropRect();
            if (cropRect != null && cropRect.width() > 0 && cropRect.height() > 0) {
                Bitmap bitmap = this.cropImageView.getCroppedImage(cropRect.width(), cropRect.height());
                // Each decode replaces the previous result, so a failed decode sets scanResult to
                // null and the button does nothing until a later crop decodes.
                this.scanResult = ScanUtils.decodeBitmap(bitmap);
                if (this.scanResult != null && this.scanResult.getText() != null) {
                    // Vibration is on unless the user turned it off in the preferences.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_checkbox_scan_vibrate", true)) {
                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(200L);
                        }
                    }
                    // The button label is the built item's note followed by the "found" text; this
                    // call passes false as its last argument, while onClick passes true.
                    String text = ScanUtils.createScanHistoryItem(this, false, this.scanResult, this.scanResult.getText(), this.scanResult.getBarcodeFormat(), false).note + " - " + getString(R.string.scan_image_result_found);
                    this.scanButton.setText(text);
                } else {
                    this.scanButton.setText(R.string.scan_image_result_searching);
                }
                // The cropped bitmap is recycled once decoding is done; it is not used afterward.
                bitmap.recycle();
            }
        }
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.scan_image_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView cropImageView, Uri uri, Exception exc) {
        // An image that could not be loaded is reported instead of scanned.
        if (exc != null) {
            Toast.makeText(this, R.string.not_supported_file, Toast.LENGTH_LONG).show();
            return;
        }
        scanCroppedImage();
    }

    @Override
    public void onCropWindowChanged() {
        scanCroppedImage();
    }

    @Override
    public void onClick(View view) {
        // Taps on other views, and taps while no code has been found, are ignored.
        if (view.getId() != R.id.btn_scan_result || this.scanResult == null) {
            return;
        }
        HistoryItem historyItem = ScanUtils.createScanHistoryItem(this, false, this.scanResult, this.scanResult.getText(), this.scanResult.getBarcodeFormat(), true);
        // Copying to the clipboard happens only when the user turned it on; it is off by default.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_checkbox_scan_copy_clipboard", false)) {
            ScanUtils.copyToClipboard(this, "", historyItem.content);
        }
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("EXTRA_DATA", historyItem);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scan_image);
        setupToolbar();
        String type = getIntent().getType();
        // A type such as "image/png" reads EXTRA_STREAM, while the exact type "uri" reads
        // IMAGE_URI.
        if (type != null && (type.equals("uri") || type.contains("image/"))) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            Uri uri = null;
            if (extras != null) {
                if (type.equals("uri")) {
                    uri = (Uri) extras.get("IMAGE_URI");
                } else {
                    uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                }
            }
            this.scanResult = null;
            this.scanButton = findViewById(R.id.btn_scan_result);
            this.scanButton.setOnClickListener(this);
            this.cropImageView = findViewById(R.id.cropImageView);
            // The image loads in the background; its completion arrives in onSetImageUriComplete,
            // which runs the first decode.
            this.cropImageView.setImageUriAsync(uri);
            this.cropImageView.setAutoZoomEnabled(false);
            this.cropImageView.setMultiTouchEnabled(true);
            this.cropImageView.setOnCropWindowChangedListener(this);
            this.cropImageView.setOnSetImageUriCompleteListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}
