/*
 * Runs the live camera scan path end to end. Before each test MainActivity starts on a registered
 * back camera, the test waits for the barcode view's framing rect, reports the display surface
 * ready and waits for the preview. showCode() then pushes frames into the preview callback until
 * CodeStore's newest item holds the text. The tests cover the three scan modes (a normal scan
 * opens ResultActivity, fast mode shows a snackbar, file dump writes an xlsx) and the resize rule
 * of ScanFrameAdjustView. The order in setup matters: without a surface the preview never starts,
 * and no frame reaches the decoder.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.history.ScanUtils;
import java.io.File;
import java.io.FileInputStream;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.CodeStore;
import data.HistoryItem;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * The camera is a device: ShadowCamera stands for it, and each test feeds it preview frames that
 * hold a code encoded with zxing, decoded by zxing-android-embedded through ScanFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DecoratedBarcodeView barcodeView;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openCamera() throws Exception {
        // The camera is registered before MainActivity is built, so that opening camera 0 finds
        // it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        barcodeView = activity.findViewById(R.id.decoratedBarcodeView);
        // Polls up to 100 times, 20 ms apart, until the view has laid out and computed its framing
        // rect.
        for (int i = 0; i < 100 && barcodeView.getBarcodeView().getFramingRect() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // The display surface is the device's part: it is reported ready here, so the preview starts
        TextureView texture = (TextureView) barcodeView.getBarcodeView().getChildAt(0);
        // Robolectric never makes a surface available on its own, so one is set and the listener
        // is called by hand.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), texture.getWidth(), texture.getHeight());
        // Same bounded wait of about 2 seconds, this time for the preview to become active.
        for (int i = 0; i < 100 && !barcodeView.getBarcodeView().isPreviewActive(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private Camera camera() throws Exception {
        CameraInstance instance = barcodeView.getBarcodeView().getCameraInstance();
        // getCameraManager is not public, so reflection reaches the CameraManager that owns the
        // opened Camera; renaming that method breaks this helper.
        Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
        manager.setAccessible(true);
        return ((CameraManager) manager.invoke(instance)).getCamera();
    }

    /** Shows the camera a frame holding a QR code of text until the app has taken it. */
    private void showCode(String text) throws Exception {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame: width*height luminance bytes, then half as many chroma bytes. zxing
        // reads only the luminance plane, so filling all bytes with 255 gives a white picture.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // The code takes half the shorter side and is centred, e.g. a 640 by 480 preview gives
        // side 240, left 200, top 120.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Black modules are written only into the luminance plane, at row times width plus
                // column.
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
            }
        }
        // Decoding runs apart from the callback, so the same frame is offered up to 100 times,
        // about 2 s of real time, until CodeStore's first item, taken as the newest, holds the
        // text.
        for (int i = 0; i < 100; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(20);
            idle();
            CodeStore store = new CodeStore(ctx);
            if (!store.getAll().isEmpty() && text.equals(store.getAll().get(0).content)) return;
        }
        fail("the code was not taken");
    }

    private void tap(int buttonId) {
        activity.findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void scannedUrlOpensResultAndIsStored() throws Exception {
        showCode("https://example.com/scan");
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("https://example.com/scan", ((HistoryItem) result.getSerializableExtra("EXTRA_DATA")).content);
        // Besides opening the result, the scan is stored and classed as a URL.
        assertEquals(HistoryItem.ItemType.URL, new CodeStore(ctx).getAll().get(0).type);
    }

    @Test
    public void fastModeShowsTheHitInASnackbarAndOpensNoResult() throws Exception {
        // The footer button switches the scanner to fast mode before any frame is shown.
        tap(R.id.scan_view_footer_menu_fast_scan);
        showCode("https://example.com/fast");
        assertNull(shadowOf(activity).getNextStartedActivity());
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertTrue(snack.getText().toString().contains("https://example.com/fast"));
    }

    @Test
    public void fileDumpCollectsHitsAndWritesThemToXlsx() throws Exception {
        // The first tap starts collecting hits; the second tap below ends the dump and writes the
        // file.
        tap(R.id.scan_view_footer_menu_file_dump_scan);
        showCode("first code");
        showCode("second code");
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(R.id.scan_view_footer_menu_file_dump_scan);

        File[] files = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((d, name) -> name.endsWith(".xlsx"));
        // Exactly one xlsx is expected in the external Pictures folder, with a header row plus one
        // row per hit and the content in the fifth column.
        assertEquals(1, files.length);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(files[0]))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(3, sheet.getPhysicalNumberOfRows());
            assertEquals("first code", sheet.getRow(1).getCell(4).getStringCellValue());
            assertEquals("second code", sheet.getRow(2).getCell(4).getStringCellValue());
        }
    }

    private void touch(int action, int x, int y) {
        // The frame view's top is taken to be the status bar height plus the tab bar height,
        // converting view coordinates into the window coordinates that dispatchTouchEvent expects.
        int top = ScanUtils.getStatusBarHeight(activity) + activity.findViewById(R.id.tabLayout).getHeight();
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + top, 0));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void frameDragBelowTheZoomButtonIsRefused() {
        ScanFrameAdjustView frame = activity.findViewById(R.id.scanFrameAdjustView);
        Rect zoom = new Rect(frame.getZoomBtnRect());
        Rect before = new Rect(frame.getFrameRect());
        // Pressing on the zoom button and moving 10 pixels inward narrows the frame by 20, so both
        // sides move.
        touch(MotionEvent.ACTION_DOWN, zoom.centerX(), zoom.centerY());
        touch(MotionEvent.ACTION_MOVE, zoom.centerX() - 10, zoom.centerY() - 10);
        Rect dragged = new Rect(frame.getFrameRect());
        assertEquals(before.width() - 20, dragged.width());

        // A move that would take off a further half of the original width and height is refused
        // outright, not clamped: the frame keeps the rect from the first move.
        touch(MotionEvent.ACTION_MOVE, zoom.centerX() - 10 - before.width() / 2, zoom.centerY() - 10 - before.height() / 2);
        assertEquals(dragged, frame.getFrameRect());

        // Lifting the finger stores the width that was accepted last in the default preferences.
        touch(MotionEvent.ACTION_UP, zoom.centerX() - 10, zoom.centerY() - 10);
        assertEquals(dragged.width(), PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ScanFrameCustomSizeWidth", -1));
    }
}
