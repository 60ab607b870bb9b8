/*
 * Shows a live camera scanner with a resizable framing rectangle and a footer of action buttons,
 * and passes each decoded barcode to the hosting MainActivity. onCreateView inflates the layout,
 * wires the buttons, restores the fast and file-dump modes, and waits for the first global layout
 * to learn the view size. startDecoding needs that non-zero size to work out the frame from
 * preferences and start continuous decoding. onResume and saveFrameSize start decoding; onPause
 * and saveFrameSize pause it through pauseScanning, sharing the scanningPaused flag with
 * setUserVisibleHint. The activity resizes the frame by calling setLastTouch, then dragFrame on
 * each move, then saveFrameSize to store the size for the current orientation.
 */
package app.history;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.velterix.qrcode.CustomViewfinderView;
import com.velterix.qrcode.MainActivity;
import com.velterix.qrcode.ScanFrameAdjustView;
import com.velterix.qrcode.barcode.reader.scanner.R;

import java.util.List;

public class ScanFragment extends Fragment {
    private TextView hintText;
    private DecoratedBarcodeView barcodeView;

    /**
     * Pixel size of the barcode view, zero until the first global layout; startDecoding does
     * nothing while either value is zero.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Last accepted touch position, seeded by setLastTouch and advanced by dragFrame so that each
     * move gives a delta.
     */
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Text of the previous result, reset to "" in onCreateView; together with ignoreResults it
     * drops repeats of the same code for one second in fast or file-dump mode.
     */
    private String lastResultText;
    private boolean scanningPaused;

    private Handler handler;
    private boolean ignoreResults;
    private boolean torchOn;
    private boolean fastScanMode;
    private boolean fileDumpScanMode;
    /**
     * Keeps the frame state listener to one per created view, since startDecoding runs again on
     * every resume and every frame save.
     */
    private boolean frameListenerAdded;

    /**
     * Set in onAttach, cast to MainActivity by the button handlers and the result callback, and
     * used as the Context for preferences.
     */
    private Activity activity;

    /**
     * The scanningPaused guard makes repeated calls no-ops until startDecoding clears the flag.
     * waitForClose picks which of the two view calls is used.
     */
    private void pauseScanning(boolean waitForClose) {
        if ((barcodeView == null) || scanningPaused) {
            return;
        }

        scanningPaused = true;

        if (waitForClose) {
            barcodeView.pauseAndWait();
        } else {
            barcodeView.pause();
        }
    }

    /**
     * Chooses the top compound drawable from fastScanMode; it is called after each change to the
     * flag so the icon matches the mode.
     */
    private void updateFastScanIcon(View v) {

        Button fastScanButton = v.findViewById(R.id.scan_view_footer_menu_fast_scan);
        final int fastScanButtonIcon = fastScanMode ? R.drawable.ic_fast_scan_on : R.drawable.ic_fast_scan;
        fastScanButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(fastScanButtonIcon), null, null);
    }

    private void updateFileDumpIcon(View v) {
        Button filedumpScanButton = v.findViewById(R.id.scan_view_footer_menu_file_dump_scan);
        // File-dump mode off shows the history icon, and on shows the same "on" icon as fast scan.
        final int filedumpScanButtonIcon = fileDumpScanMode ? R.drawable.ic_fast_scan_on : R.drawable.ic_history;
        filedumpScanButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(filedumpScanButtonIcon), null, null);
    }

    public static ScanFragment newInstance() {
        return new ScanFragment();
    }

    /**
     * Removes the result highlight from the viewfinder; it is posted 1000 ms after a result and
     * cancelled when a newer result arrives, so the newest highlight stays for its full second.
     */
    private Runnable resultPointClearer = new Runnable() {
        public void run() {
            if (barcodeView== null) {
                return;
            }
            CustomViewfinderView viewFinder = barcodeView.findViewById(R.id.zxing_viewfinder_view);
            if (viewFinder != null) {
                viewFinder.clearResultPoint();
            }
        }
    };

    /**
     * Clears the hint text 7000 ms after the view is created, using a new Handler on the calling
     * thread's looper; the null check guards the text view reference.
     */
    private void hideHintDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (hintText != null) {
                    hintText.setText("");
                }
            }
        }, 7000);
    }

    private void setupButtons(final View v) {
        // The flags are reset here. onCreateView restores the saved modes after this call, so
        // that order must be kept.
        torchOn = false;
        fastScanMode = false;
        fileDumpScanMode = false;

        /* set scan light button event handler */
        Button lightBtn = v.findViewById(R.id.scan_view_footer_menu_light);
        lightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (barcodeView == null) {
                    return;
                }

                // The icon shows what the next tap will do, so the flashlight-off drawable appears
                // while the torch is on; the flag flips only after the view call.
                if (torchOn) {
                    barcodeView.setTorchOff();
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.baseline_flashlight_on_white_24), null, null);
                 } else {
                    barcodeView.setTorchOn();
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.baseline_flashlight_off_white_24), null, null);
                }
                torchOn = !torchOn;
            }
        });

        /* set scan images button event handler */
        Button scanImagesBtn = v.findViewById(R.id.scan_view_footer_menu_scan_images);
        scanImagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    ((MainActivity) activity).pickFileForScan();
                }
            }
        });

        /* set scan screen button event handler */
        Button scanScreenBtn = v.findViewById(R.id.scan_view_footer_menu_scan_screen);
        scanScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    ((MainActivity) activity).startScreenCapture();
                }
            }
        });

        /* set fast scan button event handler */
        Button fastScanButton = v.findViewById(R.id.scan_view_footer_menu_fast_scan);
        fastScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fast scan and file-dump modes exclude each other: toggling either one clears the
                // other and refreshes both icons.
                fastScanMode = !fastScanMode;
                updateFastScanIcon(v);
                fileDumpScanMode = false;
                updateFileDumpIcon(v);

            }
        });

        /* set file dump scan button event handler */
        Button fileDumpScanButton = v.findViewById(R.id.scan_view_footer_menu_file_dump_scan);
        // The file-dump toggle is wired only on API 21 and up; on older devices the button is
        // hidden, so that mode stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fileDumpScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fileDumpScanMode = !fileDumpScanMode;
                    updateFileDumpIcon(v);
                    fastScanMode = false;
                    updateFastScanIcon(v);

                    // Turning file-dump mode on asks the activity for storage permission, and
                    // turning it off asks it to export the collected list.
                    if (activity != null) {
                        if (fileDumpScanMode) {
                            ((MainActivity) activity).requestStoragePermission();
                        } else {
                            ((MainActivity) activity).exportFiledumpList();
                        }
                    }
                }
            });
        } else {
            fileDumpScanButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume, from the first global layout and from saveFrameSize. The size check
     * makes the onResume call before layout a no-op, so the layout listener does the first start.
     * Clearing scanningPaused lets later pauses take effect again.
     */
    private void startDecoding() {
        if ( (barcodeView == null) || (viewWidth == 0) || (viewHeight == 0) ) {
            return;
        }

        scanningPaused = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // The camera id is stored as a string preference with default "0"; Integer.valueOf throws
        // NumberFormatException if the stored text is not a number.
        int cameraId = Integer.valueOf(sharedPref.getString("key_list_scan_camera_id", "0"));
        CameraSettings cameraSettings = new CameraSettings();
        cameraSettings.setRequestedCameraId(cameraId);
        barcodeView.getBarcodeView().setCameraSettings(cameraSettings);


        String frameStyle = sharedPref.getString("key_list_scan_frame_layout", "custom");
        // Custom sizes are kept apart for landscape under keys with the "_landscape" suffix, the
        // same keys saveFrameSize writes.
        final String postfix = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "_landscape" : "";

        int scanFrameWidth = sharedPref.getInt("ScanFrameCustomSizeWidth" + postfix, -1);
        int scanFrameHeight = sharedPref.getInt("ScanFrameCustomSizeHeight" + postfix, -1);

        // ScanFrameCustomSize is set
        if (frameStyle.equals("custom") && (scanFrameWidth != -1) && (scanFrameHeight != -1)) {
            // nothing to do here
        } else { // do by preferences
            // The stored custom size is used only when the style is "custom" and both dimensions
            // were saved. Otherwise the style picks the size, and an unsaved custom style or an
            // unknown style falls through to medium. On a 1080x1920 portrait view, large gives
            // 1080-108=972 square, small gives 270 square and medium gives 1080-360=720 square.
            if (frameStyle.equals("large")) {
                if (viewHeight > viewWidth) {
                    scanFrameWidth = viewWidth - viewWidth/10;
                    scanFrameHeight = scanFrameWidth;
                } else {
                    scanFrameHeight = viewHeight - viewHeight/10;
                    scanFrameWidth = scanFrameHeight;
                }
            } else if (frameStyle.equals("small")) {
                if (viewHeight > viewWidth) {
                    scanFrameWidth = viewWidth / 4;
                    scanFrameHeight = scanFrameWidth;
                } else {
                    scanFrameHeight = viewHeight / 4;
                    scanFrameWidth = scanFrameHeight;
                }
            } else if (frameStyle.equals("barcode_landscape")) {
                // A wide strip: on a 1080-wide view the width is 810 and the height is 810/4=202,
                // capped at the view height.
                scanFrameWidth = viewWidth - viewWidth/4;
                scanFrameHeight = scanFrameWidth/4;
                scanFrameHeight = scanFrameHeight > viewHeight ? viewHeight : scanFrameHeight;
            } else if (frameStyle.equals("barcode_portrait")) {
                // A tall strip: on a 1920-high view the height is 1440 and the width is 360,
                // capped at the view width.
                scanFrameHeight = viewHeight - viewHeight/4;
                scanFrameWidth = scanFrameHeight/4;
                scanFrameWidth = scanFrameWidth > viewWidth ? viewWidth : scanFrameWidth;
            } else { // medium
                if (viewHeight > viewWidth) {
                    scanFrameWidth = viewWidth - viewWidth/3;
                    scanFrameHeight = scanFrameWidth;
                } else {
                    scanFrameHeight = viewHeight - viewHeight/3;
                    scanFrameWidth = scanFrameHeight;
                }
            }
        }

        // The framing size is set before resume so the preview that starts next lays out with it.
        Size cameraFrame = new Size(scanFrameWidth, scanFrameHeight);
        barcodeView.getBarcodeView().setFramingRectSize(cameraFrame);

        // Only a custom frame gets this listener, once per view, which copies the framing rect
        // into the adjust view.
        if (frameStyle.equals("custom") && !frameListenerAdded) {
            frameListenerAdded = true;
            // Once the preview is sized, previewSized copies the framing rect into
            // ScanFrameAdjustView so the adjustable overlay starts where the camera frame was
            // placed; the other callbacks do nothing.
            barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
                @Override
                public void previewStarted() {
                }

                @Override
                public void cameraError(Exception e) {
                }

                @Override
                public void previewSized() {
                    Rect mFramingRect = barcodeView.getBarcodeView().getFramingRect();
                    ScanFrameAdjustView zoomView = activity.findViewById(R.id.scanFrameAdjustView);
                    if (zoomView != null) {
                        zoomView.setFrame(mFramingRect);
                    }
                }

                @Override
                public void previewStopped() {
                }

                @Override
                public void cameraClosed() {
                }
            });

        }

        barcodeView.setStatusText("");
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Results are skipped only while ignoreResults is set and the text matches the
                // previous one, so a different code is still handled at once.
                if (ignoreResults && lastResultText.equals(result.getText())) {
                    return;
                }

                // Cancels any pending clear so it cannot remove the highlight about to be drawn
                // for this result.
                if (handler != null) {
                    handler.removeCallbacks(resultPointClearer);
                }

                ResultPoint[] resultPoints = result.getResultPoints();
                if (resultPoints != null) {
                    Rect resultRect = new Rect();
                    final CustomViewfinderView viewFinder = barcodeView.findViewById(R.id.zxing_viewfinder_view);
                    final Rect mFrameRect = barcodeView.getBarcodeView().getFramingRect();

                    // The number of result points picks the highlight shape. Two points (1D) give
                    // a box from the first point to the second point's x scaled by 1.4, 100 px
                    // tall; for example (100,300) and (400,300) give left 100, top 300, right 560,
                    // bottom 400. Three or four points go through computeResultRect, and any other
                    // count leaves the rect empty.
                    switch (resultPoints.length) {
                        case 2: // 1d barcode
                        {
                            resultRect.left = (int) resultPoints[0].getX();
                            resultRect.top = (int) resultPoints[0].getY();
                            resultRect.right = (int) resultPoints[1].getX();
                            resultRect.right *= 1.4f;
                            resultRect.bottom = resultRect.top + 100;
                        }
                        break;

                        case 3: // QR Code
                        case 4:
                        {
                            resultRect = computeResultRect(resultPoints, mFrameRect);
                        }
                        break;
                        default: break;
                    }

                    // An empty rect, from an unhandled point count or zero size, draws nothing and
                    // schedules no clear.
                    if (!resultRect.isEmpty()) {
                        /* show ROI of the result */
                        viewFinder.setResultPoint(resultRect);

                        /* hide ROI of the result after 1 sec */
                        if (handler == null) {
                            handler = new Handler();
                        }
                        // Posting the same Runnable instance lets removeCallbacks above cancel it
                        // when the next result arrives.
                        handler.postDelayed(resultPointClearer, 1000); /* hide ROI of the result after 1 sec */
                    }
                }
                lastResultText = result.getText();

                // In fast or file-dump mode, ignoreResults is set and a new Handler clears it 1000
                // ms later, which opens the repeat-suppression window checked at the top of the
                // callback.
                if (fastScanMode || fileDumpScanMode) {
                    ignoreResults = true;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ignoreResults = false;
                        }
                    }, 1000);
                }

                // Every result that passed the repeat check reaches the activity, whatever the
                // mode, after its highlight has been scheduled.
                if (activity != null) {
                    ((MainActivity) activity).handleScanResult(result);
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        // Resuming opens the camera and starts the preview with the settings, frame size and
        // callback set above.
        barcodeView.resume();
    }

    /**
     * Builds a box from the first three points; comparing the x of point 0 and point 2 picks which
     * points give the corner and the extents. Width and height are scaled by 1.8 (truncated by the
     * int compound assignment) and capped at the frame size, with left and top clamped at 0. For
     * example (100,400), (100,100), (400,100) give left 100, top 100, 300x300, scaled to 540x540;
     * with a 600x600 frame the rect is (100,100,640,640).
     */
    private Rect computeResultRect(ResultPoint[] resultPoints, Rect mFrameRect) {
        final float borderRatio = 1.8f;
        int left = 0; // left of the result rect
        int top = 0; // top of the result rect
        int w = 0; // width of the result rect
        int h = 0; // height of the result rect

        if (resultPoints[0].getX() < resultPoints[2].getX()) {
            left = (int) min(resultPoints[0].getX(), resultPoints[1].getX());
            top = (int) min(resultPoints[1].getY(), (resultPoints[2].getY()));
            w = (int) resultPoints[2].getX() - left;
            h = (int) resultPoints[0].getY() - top;
        } else {
            left = (int) min(resultPoints[1].getX(), resultPoints[2].getX());
            top = (int) resultPoints[2].getY();
            w = (int) resultPoints[0].getX() - left;
            h = (int) resultPoints[1].getY() - top;
        }

        left = (int) max(left, 0);
        top = (int) max(top, 0);

        w *= borderRatio;
        h *= borderRatio;
        w = (int) min(w, mFrameRect.width());
        h = (int) min(h, mFrameRect.height());

        Rect resultRect = new Rect();
        resultRect.left = left;
        resultRect.top = top;
        resultRect.right = left + w;
        resultRect.bottom = top + h;

        return resultRect;
    }

    /**
     * Float helpers; callers cast their results back to int, which truncates.
     */
    private float min(float a, float b) {
        return a <= b ? a : b;
    }

    private float max(float a, float b) {
        return a >= b ? a : b;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Kept for later use. onCreateView reads preferences through this reference, so attach
        // must come before view creation, as the fragment lifecycle ensures.
        this.activity = activity;
    }

    @Override
    public void onPause() {
        // Pauses without waiting for the camera to close, so onPause does not block.
        pauseScanning(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume this returns early until layout has given a size; on later resumes
        // the size is already known and decoding restarts.
        startDecoding();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both modes are saved so onCreateView can restore them after setupButtons has reset them.
        outState.putBoolean("fast_scan_mode", fastScanMode);
        outState.putBoolean("filedump_scan_mode", fileDumpScanMode);
        super.onSaveInstanceState(outState);
    }

    public boolean isFastScanMode() {
        return fastScanMode;
    }

    public boolean isFileDumpScanMode() {
        return fileDumpScanMode;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Hiding pauses the view directly without setting scanningPaused, so showing it again
        // resumes unless pauseScanning had paused it.
        if (barcodeView == null) {
            return;
        }

        // When shown again, scanning resumes only if it was not paused explicitly, so a pause from
        // pauseScanning persists.
        if (!isVisibleToUser) {
            barcodeView.pause();
        } else {
            if (!scanningPaused) {
                barcodeView.resume();
            }
        }

        return;
    }

    /**
     * Returns the zoom button bounds from the adjust view, or null before the barcode view exists.
     */
    public Rect getZoomButtonRect() {
        if (barcodeView == null) {
            return null;
        }

        ScanFrameAdjustView zoomView = activity.findViewById(R.id.scanFrameAdjustView);
        return zoomView.getZoomBtnRect();
    }

    /**
     * Hides the overlay, pauses and waits for the camera to close, stores the overlay rect's size
     * under the current orientation's keys, then restarts decoding so startDecoding picks up the
     * new custom size.
     */
    public void saveFrameSize() {
        if (barcodeView == null) {
            return;
        }

        ScanFrameAdjustView zoomView = activity.findViewById(R.id.scanFrameAdjustView);
        zoomView.hideFrame();

        pauseScanning(true);

        Rect mFrameRect = zoomView.getFrameRect();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        String postfix = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "_landscape" : "";
        editor.putInt("ScanFrameCustomSizeWidth" + postfix, mFrameRect.width());
        editor.putInt("ScanFrameCustomSizeHeight" + postfix, mFrameRect.height());
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the startDecoding call below already reads the new values.
        editor.apply();

        startDecoding();
    }

    public void dragFrame(int x, int y) {
        if (barcodeView == null) {
            return;
        }

        // The frame grows or shrinks evenly about its centre. From lastTouch (500,800), a move to
        // (520,790) gives dx=20 and dy=-10, so the width grows by 40 and the height shrinks by 20.
        // The new rect is then shown in the overlay.
        Rect mFrameRect = barcodeView.getBarcodeView().getFramingRect();
        if ((mFrameRect == null) || (mFrameRect.isEmpty())) {
            return;
        }

        ScanFrameAdjustView zoomView = activity.findViewById(R.id.scanFrameAdjustView);
        final Rect zoomRect = zoomView.getZoomBtnRect();
        final int orientation = getResources().getConfiguration().orientation;

        // don't allow dragging over the adjacent icon buttons
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, touches left of the scan-images button, right of the area kept for the
            // zoom button and that button, or below the zoom button height are ignored, and
            // lastTouch stays unchanged.
            Button scanImagesButton = activity.findViewById(R.id.scan_view_footer_menu_scan_images);
            if ((x < scanImagesButton.getWidth()) ||
                    (x > viewWidth - zoomRect.width() - scanImagesButton.getWidth()) ||
                    (y > viewHeight - zoomRect.height())) {
                return;
            }
        } else {
            // In portrait, touches right of the zoom button area or below the zoom button and menu
            // bar height are ignored.
            LinearLayout menuLayout = activity.findViewById(R.id.linearlayout_menu);
            if ((x > viewWidth - zoomRect.width()) ||
                    (y > viewHeight - zoomRect.height() - menuLayout.getHeight())) {
                return;
            }
        }

        int dx = x - lastTouchX;
        int dy = y - lastTouchY;
        lastTouchX += dx;
        lastTouchY += dy;
        mFrameRect.left -= dx;
        mFrameRect.right += dx;
        mFrameRect.top -= dy;
        mFrameRect.bottom += dy;

        // A frame smaller than the zoom button is refused, and the frame and the last touch are
        // rolled back so the next delta is measured from the last accepted point.
        if ((mFrameRect.width() < zoomRect.width()) || (mFrameRect.height() < zoomRect.height())) {
            lastTouchX -= dx;
            lastTouchY -= dy;
            mFrameRect.inset(dx, dy);
            return;
        }

        zoomView.showFrame(mFrameRect);
    }

    /**
     * Must be called when a touch starts so that the first dragFrame delta is measured from the
     * press point.
     */
    public void setLastTouch(int x, int y) {
        lastTouchX = x;
        lastTouchY = y;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v;
        try {
            // If inflation throws, the stack trace is printed and no view is returned.
            v = inflater.inflate(R.layout.fragment_main, container, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        /* for scanning */
        barcodeView = v.findViewById(R.id.decoratedBarcodeView);
        hintText = v.findViewById(R.id.tv_hint_message);
        // Per-view state is reset here because a fragment instance can create its view more than
        // once; frameListenerAdded must be cleared so the new barcode view gets its own listener.
        viewWidth = viewHeight = 0;
        lastResultText = "";
        scanningPaused = ignoreResults = frameListenerAdded = false;
        handler = new Handler();

        setupButtons(v);

        // Saved modes override the reset done in setupButtons, and the icon updates below then
        // show the restored state.
        if (savedInstanceState != null) {
            fastScanMode = savedInstanceState.getBoolean("fast_scan_mode");
            fileDumpScanMode = savedInstanceState.getBoolean("filedump_scan_mode");
        }
        updateFastScanIcon(v);
        updateFileDumpIcon(v);

        // Waits for the first layout to learn the real view size, starts decoding, then removes
        // itself so later layouts do not restart decoding.
        barcodeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewWidth = barcodeView.getWidth();
                viewHeight = barcodeView.getHeight();
                startDecoding();
                barcodeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // If the user chose to dismiss the hint, it is cleared at once; otherwise it disappears
        // after the delay.
        if (sharedPref.getBoolean("key_checkbox_scan_hint_dismiss", false)) {
            hintText.setText("");
        } else {
            hideHintDelayed();
        }

        return v;
    }

}
