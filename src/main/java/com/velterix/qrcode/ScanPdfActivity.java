/*
 * Renders pages of a PDF received through the launching intent into a crop view and decodes a
 * barcode from whatever region the user crops. A found result can be opened in ResultActivity.
 * Each page render opens the file anew with PdfRenderer, closes it again, shows the bitmap, and
 * then posts a delayed handler message that runs the scan. Crop-window changes and image-load
 * completion rerun the same scan. The rendering flag keeps page changes from overlapping,
 * pageIndex and pageCount drive the page label and the next/back bounds, and qrResult holds the
 * latest decode that the result button acts on.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import app.history.ScanUtils;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import data.HistoryItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ScanPdfActivity extends BaseActivity implements CropImageView.OnSetCropWindowChangeListener, CropImageView.OnSetImageUriCompleteListener, View.OnClickListener {

    private final String tag = ScanPdfActivity.class.getSimpleName();

    private CropImageView cropImageView;
    private Button scanResultButton;
    /**
     * Latest decode of the current crop. It is overwritten on every scan and is null when nothing
     * was decoded.
     */
    private Result qrResult; // Scan result

    /**
     * Created in onCreate before any render. Its delayed message with what 0 runs
     * scanCroppedImage.
     */
    private RenderHandler renderHandler; // Triggers scanning after rendering

    /**
     * True while a page is being opened and rendered; changePage returns without doing anything
     * while it is set.
     */
    private volatile boolean rendering; // Rendering flag
    /**
     * Zero-based; the label shows it plus one.
     */
    private int pageIndex; // Current page index
    private int pageCount; // Total page count
    private File pdfFile; // PDF file

    private AlertDialog alertDialog;

    /**
     * Handler that scans the cropped image when a message arrives
     */
    private static class RenderHandler extends Handler {

        /**
         * Held weakly so a still-queued delayed message does not keep a destroyed activity alive.
         * Once the activity is collected, the message does nothing.
         */
        private final WeakReference<ScanPdfActivity> activityRef;

        RenderHandler(final ScanPdfActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ScanPdfActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only what 0 means anything, and every message this activity sends uses it.
            if (msg.what == 0) {
                activity.scanCroppedImage();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_pdf);
        // Made before any render, since sendRenderMessage skips the scan while the handler is
        // null.
        renderHandler = new RenderHandler(this);
        setupToolbar();

        findViewById(R.id.ib_page_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(true);
            }
        });
        findViewById(R.id.ib_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(false);
            }
        });

        // Without a MIME type the crop view and result button are never bound, so scanCroppedImage
        // always returns early and only the toolbar and page buttons work.
        String dataType = getIntent().getType();
        if (dataType == null) {
            return;
        }
        // The URI comes from the PDF_URI extra only when the type is exactly uri. Any other
        // accepted type, such as application/pdf or text/uri-list, is read from EXTRA_STREAM.
        if (dataType.equals("application/pdf") || dataType.contains("uri")) {
            Bundle bundle = getIntent().getExtras();
            Uri uri = null;
            if (bundle != null) {
                if (dataType.equals("uri")) {
                    uri = (Uri) bundle.get("PDF_URI");
                } else {
                    uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                }
            }

            qrResult = null;
            scanResultButton = findViewById(R.id.btn_scan_result);
            scanResultButton.setOnClickListener(this);
            cropImageView = findViewById(R.id.cropImageView);
            cropImageView.setAutoZoomEnabled(false);
            cropImageView.setMultiTouchEnabled(true);
            cropImageView.setOnCropWindowChangedListener(this);
            cropImageView.setOnSetImageUriCompleteListener(this);


            // PdfRenderer needs API 21, so older devices get a dialog whose OK button finishes the
            // activity, and no file is opened.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                dlgAlert.setTitle(R.string.screen_caputure_not_support_device_title);
                dlgAlert.setMessage(R.string.scan_pdf_not_support_device_message);
                dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                alertDialog = dlgAlert.create();

                // The dialog is shown only while the activity is not finishing, since a window
                // shown for a finishing activity can leak.
                if (!isFinishing()) {
                    alertDialog.show();
                }
                return;
            }


            // Open PDF file
            if (uri != null) {
                // If ScanUtils cannot resolve a path, or the file does not exist, setup ends
                // before anything is rendered and pdfFile stays null.
                final String filePath = ScanUtils.getFilePath(this, uri);
                if (filePath == null) {
                    return;
                }

                pdfFile = new File(filePath);
                if (!pdfFile.exists()) {
                    pdfFile = null;
                    return;
                }

                // Marks a render in progress so page buttons are ignored until the first page is
                // shown.
                rendering = true;

                // Open file with FileDescriptor.
                final ParcelFileDescriptor descriptor;
                try {
                    descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                // Use `PdfRenderer`.
                // `PdfRenderer` is supported API Level 21 or later.
                try {
                    // Reads the page count and renders only the first page; changePage reopens the
                    // file for later pages.
                    final PdfRenderer renderer = new PdfRenderer(descriptor);

                    pageIndex = 0;
                    pageCount = renderer.getPageCount(); // Get page count.
                    // Render first page into Bitmap.
                    final PdfRenderer.Page page = renderer.openPage(pageIndex);
                    // The bitmap matches the page size that PdfRenderer reports in points, so a
                    // 612 by 792 page gives a 612 by 792 bitmap.
                    final Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // Page, renderer and descriptor are closed in that order, because PdfRenderer
                    // allows one open page at a time and each page must be closed before its
                    // renderer.
                    page.close();
                    renderer.close();
                    // Close descriptor.
                    descriptor.close();

                    // Set image Bitmap into `ImageView`.
                    cropImageView.setImageBitmap(bitmap);

                    // The scan is not run directly; it is posted to the handler, which runs it 200
                    // ms later.
                    sendRenderMessage(0);
                    rendering = false;
                } catch (SecurityException e) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                    dlgAlert.setTitle(R.string.not_supported_file);
                    dlgAlert.setMessage(R.string.scan_pdf_password_required_error);
                    dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    alertDialog = dlgAlert.create();

                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }

                // Reached after success and after either exception caught around the renderer; it
                // shows pageIndex + 1 over pageCount.
                updatePageLabel();
            }


        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving the destroyed activity's
        // window.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true; // consume.
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing before the handler exists. Each call queues a fresh message delivered after 200
     * ms, so several calls lead to several scans.
     */
    private void sendRenderMessage(int what) {
        if (renderHandler == null) {
            return;
        }

        Message msg = new Message();
        msg.what = what;
        renderHandler.sendMessageDelayed(msg, 200);
    }

    // Set up the toolbar
    private void setupToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The title is the literal pdf joined to the scan string with no space between them.
            ab.setTitle("pdf" + getString(R.string.scan));
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Moves one page forward or back and renders it the same way onCreate renders the first page.
     * It is ignored below API 21, while a render is running, and at either end of the document.
     */
    private void changePage(boolean next) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (rendering) {
            return;
        }

        // A page that fails to open leaves the shown index and allows the next change.
        final int shownIndex = pageIndex;
        if (next) {
            // For a 3-page file, next stops at index 2 and back stops at index 0.
            if (pageIndex == (pageCount - 1)) {
                return;
            }
            pageIndex++;
        } else {
            if (pageIndex == 0) {
                return;
            }
            pageIndex--;
        }
        // Set before the file is reopened; the file and renderer are opened anew for every page
        // turn.
        rendering = true;

        // Open file with FileDescriptor.
        final ParcelFileDescriptor descriptor;
        try {
            descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException | NullPointerException e) {
            e.printStackTrace();
            pageIndex = shownIndex;
            rendering = false;
            return;
        }
        // Use `PdfRenderer`.
        // `PdfRenderer` is supported API Level 21 or later.
        final PdfRenderer renderer;
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            pageIndex = shownIndex;
            rendering = false;
            return;
        }

        // Render current page into Bitmap.
        try {
            PdfRenderer.Page page = renderer.openPage(pageIndex);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            renderer.close();
            // Close descriptor.
            descriptor.close();

            // The previous page is cleared before the new bitmap is set, and the scan of the new
            // page is again deferred through the handler.
            cropImageView.clearImage();

            // Set image Bitmap into `ImageView`.
            cropImageView.setImageBitmap(bitmap);

            sendRenderMessage(0);
        } catch (IOException e) {
            e.printStackTrace();
            pageIndex = shownIndex;
            rendering = false;
            return;
        }

        // The label and flag change here only after the page rendered without an exception.
        updatePageLabel();
        rendering = false;
    }

    private void updatePageLabel() {
        TextView tv = findViewById(R.id.tv_page);
        // For pageIndex 2 of a 7-page file this shows 3/7.
        tv.setText((pageIndex + 1) + "/" + pageCount);
    }

    /**
     * Every crop-window change decodes the new region at once, without the handler's delay.
     */
    @Override
    public void onCropWindowChanged() {
        scanCroppedImage();
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        scanCroppedImage();
    }

    /**
     * Copies the cropped region at its own pixel size, decodes it with ScanUtils and stores the
     * result, replacing any earlier one. It returns early while the views are unbound or no crop
     * rectangle exists.
     */
    private void scanCroppedImage() {

        if (cropImageView == null || scanResultButton == null) {
            return;
        }

        Rect rect = cropImageView.getCropRect();
        if (rect == null) {
            return;
        }
        Log.d(tag, rect.width() + ", " + rect.height());
        Bitmap bitmap = cropImageView.getCroppedImage(rect.width(), rect.height());
        qrResult = ScanUtils.decodeBitmap(bitmap);

        if (qrResult != null && qrResult.getText() != null) {

            // Vibrates for 200 ms when the scan-vibrate preference is on, which is the default.
            // This happens on every scan that decodes text, including repeats as the crop moves.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_checkbox_scan_vibrate", true)) {
                final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibe != null) {
                    vibe.vibrate(200);
                }
            }

            scanResultButton.setText(R.string.scan_image_result_found);
        } else {
            scanResultButton.setText(R.string.scan_image_result_searching);
        }
        // The cropped copy is freed once decoded; the stored Result is kept.
        bitmap.recycle();
    }


    /**
     * With a result, builds a history item through ScanUtils and copies its content to the
     * clipboard if that preference is on (off by default). It then opens ResultActivity with the
     * item under EXTRA_DATA. With no result the tap does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scan_result:

                if (qrResult != null) {
                    HistoryItem historyItem = ScanUtils.createScanHistoryItem(this, false, qrResult, qrResult.getText(), qrResult.getBarcodeFormat(), true);
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_checkbox_scan_copy_clipboard", false)) {
                        ScanUtils.copyToClipboard(this, "", historyItem.content);
                    }
                    final Intent resultIntent = new Intent(this, ResultActivity.class);
                    resultIntent.putExtra("EXTRA_DATA", historyItem);
                    startActivity(resultIntent);

                }
                break;
            default:
                break;
        }
    }
}
