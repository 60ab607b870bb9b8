/*
 * Drives the app's file-scanning paths under Robolectric: a picked PNG or PDF is handed back to
 * MainActivity, which starts ScanImageActivity or ScanPdfActivity, and each decoded text is read
 * from the ResultActivity intent the result button fires. Each test builds its own input, either
 * zxing QR codes painted into an Android bitmap or a small PDF made with PDFBox, and writes it to
 * the cache directory. The input then goes through pick() and open(), in that order. Two more
 * tests cover the screen-capture broadcast and the quick-settings tile that asks for a capture.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.HistoryItem;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanFromFilesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Posted work on the main looper runs only when a test idles it, so every UI step is followed
     * by a call here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void grant() {
        // Granted before each test so that no activity under test meets a missing permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's MimeTypeMap knows no extensions until told, so without this a file URI
        // ending in .pdf would resolve to no MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    /**
     * QRCodeWriter scales the code to fill the whole 200 by 200 matrix, quiet margin included, so
     * the callers can paint it pixel for pixel as is.
     */
    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    /** The intent that MainActivity sends on for a file picked with the scan-images button. */
    private Intent pick(File file) {
        // A fresh MainActivity is built for every pick, so a started-activity queue left by an
        // earlier call is never read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.scan_view_footer_menu_scan_images).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Feeds the picker's result back as if a file had been chosen; MainActivity reacts by
        // starting the scan activity that is returned next.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return shadowOf(main).getNextStartedActivity();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // The intent passes the picked URI to the scan activity, and its decoding finishes only
        // after the wait below.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Each round lets background work run for 50 ms of real time, then advances the main
        // looper 300 ms so delayed posts and posted results run: five rounds give 250 ms real and
        // 1.5 s virtual time.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        }
        return activity;
    }

    private String resultText(Activity scan) {
        // The result button must start ResultActivity with a HistoryItem under "EXTRA_DATA"; any
        // other start fails the assertion before the cast.
        scan.findViewById(R.id.btn_scan_result).performClick();
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        return ((HistoryItem) result.getSerializableExtra("EXTRA_DATA")).content;
    }

    /** Touches the crop view at a point of its image, as a finger would. */
    private static void touch(View view, int action, float imageX, float imageY, int imageWidth, int imageHeight) {
        // The image is fitted inside the view at the smaller of the two axis scales and centred,
        // e.g. a 960 by 960 view with the 480 by 240 image gives scale 2, a y margin of 240, and
        // image point (240, 120) lands at (480, 480).
        float scale = Math.min(view.getWidth() / (float) imageWidth, view.getHeight() / (float) imageHeight);
        float x = (view.getWidth() - imageWidth * scale) / 2 + imageX * scale;
        float y = (view.getHeight() - imageHeight * scale) / 2 + imageY * scale;
        // Down time and event time are both 0 and meta state is 0; only action and position matter
        // to the crop view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Always uses the 480 by 240 image size, so it fits only the image built in
     * pickedImageIsFoundAndEachCropOpensItsCode.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY, 480, 240);
        touch(view, MotionEvent.ACTION_MOVE, toX, toY, 480, 240);
        touch(view, MotionEvent.ACTION_UP, toX, toY, 480, 240);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps: a recycled one can no longer be cropped
    public void pickedImageIsFoundAndEachCropOpensItsCode() throws Exception {
        // White 480 by 240 canvas; each 200-pixel code sits 20 pixels in from the top and from the
        // left edge of its own 240-wide half, at x 20 and x 260.
        Bitmap image = Bitmap.createBitmap(480, 240, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xffffffff);
        String[] texts = {"https://example.com/left", "https://example.com/right"};
        for (int i = 0; i < 2; i++) {
            BitMatrix code = qr(texts[i]);
            for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) if (code.get(x, y)) image.setPixel(x + 20 + 240 * i, y + 20, 0xff000000);
        }
        File file = new File(ctx.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent scanIntent = pick(file);
        assertEquals(ScanImageActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanImageActivity scan = open(ScanImageActivity.class, scanIntent);
        assertTrue(((Button) scan.findViewById(R.id.btn_scan_result)).getText().toString()
                .endsWith(ctx.getString(R.string.scan_image_result_found)));
        // The whole image holds both codes, so either text is accepted for the first scan.
        assertTrue(java.util.Arrays.asList(texts).contains(resultText(scan)));

        // The window shrinks onto the left code (its corner is dragged), then moves onto the right one.
        View crop = scan.findViewById(R.id.cropImageView);
        // Dragging the bottom-right corner from (480, 240) to (240, 240) leaves the window over x
        // 0 to 240, which holds only the left code.
        drag(crop, 480, 240, 240, 240);
        assertEquals(texts[0], resultText(scan));
        // Grabbing inside the window at (120, 120) and moving 240 to the right shifts the 240-wide
        // window onto x 240 to 480, the right code.
        drag(crop, 120, 120, 360, 120);
        assertEquals(texts[1], resultText(scan));
    }

    /**
     * Builds a two-page PDF: page one stays blank, page two holds the 200-point code drawn at
     * (100, 300) in PDF user space.
     */
    private File pdf(String name, boolean encrypted) throws Exception {
        File file = new File(ctx.getCacheDir(), name);
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDPage second = new PDPage();
            doc.addPage(second);
            BitMatrix code = qr("https://example.com/page2");
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            // TYPE_INT_RGB has no alpha, so 0 is black and 0xffffff is white.
            for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            try (PDPageContentStream content = new PDPageContentStream(doc, second)) {
                content.drawImage(LosslessFactory.createFromImage(doc, image), 100, 300);
            }
            // With encryption, a user password is set on the saved file, so opening it needs that
            // password.
            if (encrypted) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }

    @Test
    public void pdfSearchesPageOneAndFindsTheCodeOnPageTwo() throws Exception {
        Intent scanIntent = pick(pdf("two.pdf", false));
        assertEquals(ScanPdfActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanPdfActivity scan = open(ScanPdfActivity.class, scanIntent);
        Button button = scan.findViewById(R.id.btn_scan_result);
        assertEquals("1/2", ((TextView) scan.findViewById(R.id.tv_page)).getText().toString());
        assertEquals(ctx.getString(R.string.scan_image_result_searching), button.getText().toString());

        scan.findViewById(R.id.ib_page_next).performClick();
        // Three 300 ms looper steps let page two be rendered and decoded before the page label and
        // result are read.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals("2/2", ((TextView) scan.findViewById(R.id.tv_page)).getText().toString());
        assertEquals("https://example.com/page2", resultText(scan));
    }

    @Test
    public void encryptedPdfShowsThePasswordDialog() throws Exception {
        // The scan activity has to ask for the password as soon as it opens the locked file.
        ScanPdfActivity scan = open(ScanPdfActivity.class, pick(pdf("locked.pdf", true)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.scan_pdf_password_required_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button is expected to finish the activity rather than retry the
        // file.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void captureBroadcastOpensTheResult() throws Exception {
        // MainActivity must exist first, because its receiver handles the broadcast below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BitMatrix code = qr("captured text");
        Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) screen.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        // What ScreenCaptureService leaves for MainActivity when a captured frame holds a code
        ctx.getSharedPreferences("temp_screen_capture_bitmap", 0).edit()
                .putString("KEY_SCREEN_CAPTURE_BITMAP", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).commit();
        ctx.sendBroadcast(new Intent("captured_screen_scan"));
        // Robolectric delivers the broadcast on the main looper, so it is handled only when the
        // looper is idled.
        idle();
        // The receiver brings the app to the front with a plain ResultActivity start, after the
        // one that carries the item (the latest start is taken first)
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The second start taken from the queue is the earlier one, which carries the decoded
        // item.
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("captured text", ((HistoryItem) result.getSerializableExtra("EXTRA_DATA")).content);
    }

    @Test
    public void screenTileStartsMainActivityWhichAsksForCapture() {
        QuickSettingTileScreenScanService tile = Robolectric.setupService(QuickSettingTileScreenScanService.class);
        // The tile is added before it is clicked, matching the order the system uses.
        tile.onTileAdded();
        tile.onClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("shortcut_direct_screen_capture", false));
        // The click also leaves the tile marked active.
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // A MainActivity started with the tile's intent must ask for a result at once during
        // setup, under request code 2.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
