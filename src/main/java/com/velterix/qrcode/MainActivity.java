/*
 * Hosts the tabbed main screen and routes every scan to one place. Camera, picked images or PDFs,
 * and screen-capture broadcasts all end in handleScanResult. It saves a history entry, then shows
 * a snackbar, buffers the item for a spreadsheet dump, or opens a result screen. Request codes
 * link startActivityForResult calls to onActivityResult branches: 0 is the file picker, 1 the
 * result screen, 2 screen capture. Shared fields such as snackbar, alertDialog and editingPosition
 * are reused, so each new dialog or snackbar replaces the last. onCreate must run setupTabs before
 * pagerAdapter is used, and it also starts billing, ads, update checks and the capture receiver.
 */
package com.velterix.qrcode;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.install.InstallState;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.HistoryFragment;
import app.history.HistoryPagerAdapter;
import app.history.ScanFragment;
import app.history.ScanUtils;

import com.journeyapps.barcodescanner.BarcodeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ads.AdAvailability;
import ads.AdChecker;

import billing.PremiumStore;
import data.CodeStore;
import data.HistoryItem;

import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.gms.tasks.OnSuccessListener;
import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;
import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

/**
 * Implements PurchasesUpdatedListener so the BillingClient built in setupBilling reports purchase
 * outcomes directly to onPurchasesUpdated on this activity.
 */
public class MainActivity extends BaseActivity implements PurchasesUpdatedListener {

    private final String logTag = MainActivity.class.getSimpleName();
    /**
     * Platform line separator used to split snackbar messages into lines; the snackbar text views
     * that receive it are allowed up to five lines.
     */
    private final String lineSeparator = System.getProperty("line.separator");

    /**
     * Created in setupTabs and null until then, which is why most callers check it. Pager position
     * 0 is cast to ScanFragment and position 2 to HistoryFragment throughout, so those casts
     * depend on the adapter keeping that page order.
     */
    private HistoryPagerAdapter pagerAdapter;
    /**
     * Receives the results of initConsent and of the consent form; initAds builds a separate
     * AdChecker only to check whether ads are needed.
     */
    private AdChecker consentHelper;
    /**
     * alertDialog is shared by the confirmations, the message dialogs, the delete-all prompt and
     * the unsupported-capture notice, so showing one overwrites the reference to the previous one;
     * all four dialogs are dismissed in onDestroy if still showing.
     */
    private AlertDialog alertDialog, permissionDialog, consentDialog, updateDialog;
    /**
     * Filled asynchronously by querySkuDetails after billing connects; launchPurchaseFlow indexes
     * into it and does nothing while it is null or shorter than the requested index.
     */
    private List<SkuDetails> skuDetailsList;
    private BillingClient billingClient;
    private Snackbar snackbar;
    /**
     * Items collected while ScanFragment is in file-dump mode; exportFiledumpList writes them to a
     * spreadsheet and clears the list only after a successful write, so a failed export keeps
     * them.
     */
    private ArrayList<HistoryItem> filedumpList;

    /**
     * History row position of the item last opened through openResultForItem; the request-code 1
     * branch of onActivityResult uses it to refresh or remove that row. It is -1 until a history
     * item is opened.
     */
    private int editingPosition;
    /**
     * permissionRequesting stops a second camera-permission dialog from stacking while one is
     * open; billingReady is true only between a successful billing setup and a disconnect.
     */
    private boolean permissionRequesting, billingReady;
    /**
     * True from an ACTION_DOWN inside the zoom button area until the next ACTION_UP; while true,
     * move events drag the scan frame and pager swiping stays off.
     */
    private Boolean touchActive;

    private AppUpdateManager appUpdateManager;

    /**
     * Handler for messages posted to this activity.
     */
    public MessageHandler handler;

    /**
     * Handles messages posted to this activity.
     */
    private static class MessageHandler extends Handler {

        /**
         * Weak reference so a queued message does not keep a finished activity reachable; once it
         * is cleared, handleMessage drops the message.
         */
        private final WeakReference<MainActivity> activityRef;

        /**
         * @param activity Activity that creates this handler.
         */
        MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Actual opration of the handler.
         */
        @Override
        public void handleMessage(Message message) {
            MainActivity activity = activityRef.get();
            if (activity == null) return;
            // Message codes: 1 runs configureScanner, which may show the rating prompt; 0 does
            // nothing; 2 shows the update dialog. Any other code is ignored.
            switch (message.what) {
                case 1: activity.configureScanner(); break;
                case 0: activity.doNothing(); break;
                case 2: activity.showUpdateDialog(); break;
            }
        }
    }

    /**
     * Empty function.
     */
    private void doNothing() {
        // do nothing
    }

    /**
     * Scans the captured screen bitmap stored in the shared preferences.
     */
    private BroadcastReceiver screenCaptureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The captured screen arrives as a Base64 string in private shared preferences, not
            // inside the broadcast intent; an empty or missing value means there is nothing to
            // scan and the broadcast is ignored.
            SharedPreferences preferences = getSharedPreferences("temp_screen_capture_bitmap", Context.MODE_PRIVATE);
            String byteCode = preferences.getString("KEY_SCREEN_CAPTURE_BITMAP", "");
            if (byteCode.equals("")) {
                return;
            }
            Bitmap capture = null;
            try {
                byte[] bytes = Base64.decode(byteCode, Base64.DEFAULT);
                // The decoded image is copied to a mutable ARGB_8888 bitmap before barcode
                // decoding; if the bytes are not an image, decodeByteArray returns null and the
                // resulting exception is caught and logged below.
                capture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length).copy(Bitmap.Config.ARGB_8888, true);
                final Result result = ScanUtils.decodeBitmap(capture);
                // Only a result that carries text is handled; a capture with no readable code ends
                // here without any message to the user.
                if (result != null && result.getText() != null) {
                    BarcodeResult scanResult = new BarcodeResult(result, null);
                    MainActivity.this.handleScanResult(scanResult);
                    // Brings this app's task back to the front, because the request-code 2 branch
                    // of onActivityResult moved the task to the back when capture started.
                    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                        for (int i = 0; i < tasks.size(); i++) {
                            if(tasks.get(i).baseActivity.getPackageName().equals(MainActivity.this.getPackageName())) {
                                activityManager.moveTaskToFront(tasks.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                            }
                        }
                    }
                    // Then shows ResultActivity; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
                    // instance forward instead of stacking a new one on top.
                    Intent myIntent = new Intent(getApplicationContext(), ResultActivity.class);
                    myIntent.setAction(Intent.ACTION_MAIN);
                    myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Start ResultActivity.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    MainActivity.this.startActivity(myIntent);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The copy is recycled on every path, including after a failed decode, since this
                // receiver owns it.
                if (capture != null) {
                    capture.recycle();
                }
            }
        }
    };

    /**
     * Result activity operations.
     *
     * @param requestCode Request code
     * @param resultCode Result code
     * @param intent Intent data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri uri;
        HistoryItem item;

        // Request code 0 comes from pickFileForScan. A PDF goes to ScanPdfActivity and anything
        // else to ScanImageActivity, each receiving the URI as an extra. A cancelled pick or a
        // missing URI does nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            uri = (intent == null) ? null : intent.getData();
            if (uri == null) return;
            String mimeType = ScanUtils.getMimeType(this, uri);
            if (mimeType != null && mimeType.equals("application/pdf")) {
                // Without storage permission, checkStoragePermission shows its dialog and the
                // picked PDF is dropped; after a grant the activity restarts and the user has to
                // pick the file again.
                if (!checkStoragePermission()) return;
                Intent pdfIntent = new Intent(this, ScanPdfActivity.class);
                pdfIntent.setType("uri");
                pdfIntent.putExtra("PDF_URI", uri);
                startActivity(pdfIntent);
            } else {
                Intent imageIntent = new Intent(this, ScanImageActivity.class);
                imageIntent.setType("uri");
                imageIntent.putExtra("IMAGE_URI", uri);
                startActivity(imageIntent);
            }
        }
        else if (requestCode == 1) {
            if (intent == null) return;
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;
            String operation = (String) bundle.get("EXTRA_OPERATION");
            // EXTRA_DATA_UPDATED has to be present whenever the bundle exists, because the cast
            // value is unboxed into a boolean here.
            boolean dataUpdated = (Boolean) bundle.get("EXTRA_DATA_UPDATED");
            item = (HistoryItem) bundle.get("EXTRA_DATA");

            if (operation == null) return;
            if (pagerAdapter == null) return;

            HistoryFragment historyFragment = (HistoryFragment) pagerAdapter.getItem(2);

            // UPDATE refreshes the row at editingPosition only when the data actually changed;
            // DELETE removes that row; any other operation changes no row.
            if (operation.equals("UPDATE")) {
                if (dataUpdated) {
                    historyFragment.refreshItem(editingPosition, item, false);
                }
            } else if (operation.equals("DELETE")) {
                historyFragment.refreshItem(editingPosition, null, true);
            }
            // Posted for every non-null operation, so returning from the result screen runs
            // configureScanner and may bring up the rating prompt.
            sendHandlerMessage(1);
        }
        else if (requestCode == 2) {
            if (resultCode != RESULT_OK) return;
            // Android 5.0 (API 21) and below stop here, matching the unsupported-device dialog
            // that startScreenCapture shows on those versions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) return;
            Intent serviceIntent = new Intent(getApplication(), ScreenCaptureService.class);
            serviceIntent.putExtra("code", resultCode);
            serviceIntent.putExtra("data", intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            moveTaskToBack(true);
        } else {
            // Any other code goes to the base class. This includes 4 from startUpdateFlow and 0
            // with a non-OK result.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Sets up the main screen.
     *
     * @param savedInstanceState Saved instance state of activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        filedumpList = new ArrayList<HistoryItem>();
        // -1 marks that no history row is being edited yet.
        editingPosition = -1;
        touchActive = false;

        handler = new MessageHandler(this);
        consentHelper = new AdChecker(this);

        // setupBilling, initAds and setupAppUpdate start asynchronous work whose callbacks touch
        // fields later. setupTabs creates pagerAdapter, which the scan and history paths need.
        // checkCameraPermission may show a dialog whose grant restarts the activity.
        setupBilling();
        applyScanOrientation();
        initAds();
        setupAppUpdate();
        setupTabs();
        checkCameraPermission();

        // Start screen capture.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // An intent extra shortcut_direct_screen_capture set to true starts the capture
            // consent request as soon as the screen is built.
            boolean directScreenCapture = bundle.getBoolean("shortcut_direct_screen_capture", false);
            if (directScreenCapture) {
                startScreenCapture();
            }
        }
        // The receiver for captured_screen_scan broadcasts stays registered for the whole life of
        // the activity and is unregistered in onDestroy.
        registerReceiver(screenCaptureReceiver, new IntentFilter("captured_screen_scan"));
    }

    /**
     * Disable volume buttons.
     *
     * @param keyCode Key code
     * @param event Key event
     * @return true when action was carried out.
     */
    @Override
    public boolean onKeyDown(int keyCode,  KeyEvent event)  {
        // Volume up and down are consumed and do nothing; every other key falls through to the
        // default handling.
        switch (keyCode)  {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * Back button event. Move to ScanFragment.
     */
    @Override
    public void onBackPressed() {
        LockableViewPager viewPager = findViewById(R.id.viewPager);
        // On any tab other than the scan tab, back returns to the scan tab instead of leaving; on
        // the scan tab it behaves normally.
        if (viewPager.getCurrentItem() > 0) {
            // Go back to fragment scan.
            viewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restart application when the user granted the permission.
     *
     * @param requestCode Request code
     * @param permissions Permissions
     * @param grantResults Grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the camera request and code 2 the storage request. Only the first result is
        // checked, which is WRITE_EXTERNAL_STORAGE for the storage request. A grant restarts the
        // activity so it starts with the permission in place.
        if (requestCode == 1 || requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                restartApp();
            }
        }
    }

    /**
     * Restarts the Activity through an alarm.
     */
    private void restartApp() {
        // Schedules a fresh MainActivity for about 100 ms from now and finishes this one, so
        // onCreate runs again with the new permission. FLAG_CANCEL_CURRENT replaces any earlier
        // pending restart that used request code 1.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        finish();
    }

    /**
     * Posts a message to the handler.
     *
     * @param messageType Message type
     */
    private void sendHandlerMessage(int messageType) {
        // Messages sent before onCreate creates the handler are dropped; the handler was built on
        // the main thread, so a message runs after the current callback returns.
        if (handler == null) return;

        Message msg = new Message();
        msg.what = messageType;
        handler.sendMessage(msg);
    }

    /**
     * Each confirm method checks storage permission first; without it, only the permission dialog
     * appears. On OK, backupToCsv writes the whole history to CSV.
     */
    public void confirmBackup() {
        if (!checkStoragePermission()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.backup);
        builder.setMessage(R.string.backup_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                backupToCsv();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Confirms, then exports the whole stored history to a timestamped spreadsheet through
     * exportToXlsx; cancel does nothing.
     */
    public void confirmFiledumpExport() {
        if (!checkStoragePermission()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.history_filedump);
        builder.setMessage(R.string.filedump_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exportToXlsx();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Confirms, then runs importHistoryFromCsv, which replaces the stored history with the backup
     * file's rows.
     */
    public void confirmHistoryImport() {
        if (!checkStoragePermission()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.history_import);
        builder.setMessage(R.string.history_import_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importHistoryFromCsv();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Show multi view mode alert.
     */
    public void setMultiViewSnackbar(boolean enable) {
        // Any snackbar already visible is dismissed first so only one is on screen; this one stays
        // until OK, which opens the history fragment's image view, or until called with false.
        if (enable) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            LinearLayout layout = findViewById(R.id.layout_main);
            String title = getString(R.string.in_multi_view_mode);
            snackbar = Snackbar.make(layout, title, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                    HistoryFragment fragment = (HistoryFragment) pagerAdapter.getItem(2);
                    fragment.openImageView();
                }
            });
            snackbar.show();
        } else {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Shows the storage permission dialog only when permission is missing; the boolean result is
     * not used.
     */
    public void requestStoragePermission() {
        checkStoragePermission();
    }

    /**
     * Writes the items buffered in file-dump mode to a new timestamped .xlsx file, one row per
     * item after a header row. With nothing buffered, it only dismisses a visible snackbar and
     * returns.
     */
    public void exportFiledumpList() {
        if (filedumpList == null || filedumpList.size() == 0) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            return;
        }

        // resolveExportFile returns null when the public folder cannot be created on API 29 and
        // below, and the export then stops without a message.
        File tempFile = resolveExportFile(false);
        if (tempFile == null) return;
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream fileOut = new FileOutputStream(tempFile)) {
            // createSafeSheetName turns the literal into a valid sheet name by replacing
            // characters a sheet name may not contain.
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName("[sheet1*?]"));
            CreationHelper createHelper = wb.getCreationHelper();
            // Row 0 holds the header and items start at row 1; the counter is a short, so row
            // indexes stay within its range.
            short rowNumber = 0;
            Row row = sheet.createRow(rowNumber++);
            row.createCell(0).setCellValue(createHelper.createRichTextString("No."));
            row.createCell(1).setCellValue(createHelper.createRichTextString(getString(R.string.datetime)));
            row.createCell(2).setCellValue(createHelper.createRichTextString(getString(R.string.format)));
            row.createCell(3).setCellValue(createHelper.createRichTextString(getString(R.string.category)));
            row.createCell(4).setCellValue(createHelper.createRichTextString(getString(R.string.content)));
            for (HistoryItem item : filedumpList) {
                Row rowItem = sheet.createRow(rowNumber++);
                String format = item.format;
                Long time = item.timestamp;
                // The item's note is written in the category column here; exportToXlsx instead
                // puts the note under memo and the type under category.
                String category = item.note;
                String content = item.content;
                // rowNumber has already advanced past this row, so rowNumber - 1 is the item's own
                // row index: the first item sits in row 1 and is numbered 1, the fifth in row 5.
                rowItem.createCell(0).setCellValue(createHelper.createRichTextString(String.valueOf(rowNumber - 1)));
                rowItem.createCell(1).setCellValue(createHelper.createRichTextString(ScanUtils.formatFullDateTime(this, time)));
                rowItem.createCell(2).setCellValue(createHelper.createRichTextString(format));
                rowItem.createCell(3).setCellValue(createHelper.createRichTextString(category));
                rowItem.createCell(4).setCellValue(createHelper.createRichTextString(content));
            }
            wb.write(fileOut);
            fileOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            LinearLayout layout = findViewById(R.id.layout_main);
            String message = getString(R.string.backup_write_error);
            snackbar = Snackbar.make(layout, message, Snackbar.LENGTH_LONG);
            snackbar.show();
            return;
        }
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        LinearLayout layout = findViewById(R.id.layout_main);
        // The success message shows the full file path on a second line; the text view below is
        // allowed five lines so long paths fit.
        String title = getString(R.string.filedump_done) + lineSeparator + tempFile.getAbsolutePath();
        snackbar = Snackbar.make(layout, title, Snackbar.LENGTH_LONG);
        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(5);
        snackbar.show();
        // The buffer is cleared only here, after a successful write, so the next dump starts
        // empty.
        filedumpList.clear();
    }

    public void handleScanResult(BarcodeResult result) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Play scan beep.
        if (prefs.getBoolean("key_checkbox_scan_sound", false)) {
            try {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                mediaPlayer.setDataSource(getApplicationContext(), Settings.System.DEFAULT_NOTIFICATION_URI);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.prepare();
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Play scan vibration.
        vibrateOnScan(prefs);

        // Insert to scan history.
        HistoryItem item = ScanUtils.createScanHistoryItem(this, false, result.getResult(), result.getText(), result.getBarcodeFormat(), true);

        // When scan value copy to clipboard.
        if (prefs.getBoolean("key_checkbox_scan_copy_clipboard", false)) {
            // The scanned content goes to the clipboard with an empty label.
            ScanUtils.copyToClipboard(this, "", item.content);
        }

        // Without the pager there is no fragment to refresh and no mode to check, so only the
        // sound, vibration and clipboard steps above happen.
        if (pagerAdapter == null) return;

        HistoryFragment historyFragment = (HistoryFragment) pagerAdapter.getItem(2);
        // The history tab reloads so the new scan shows up there.
        historyFragment.reloadAll();
        ScanFragment scanFragment = (ScanFragment) pagerAdapter.getItem(0);
        // The open-mode value app tries to open the content in another app first; normal and any
        // other value open the result screen.
        String scanOpenMode = prefs.getString("key_list_scan_open_mode", "normal");

        // Fast-scan mode takes precedence over file-dump mode, and both take precedence over the
        // open-mode preference.
        if (scanFragment.isFastScanMode()) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            LinearLayout layout = findViewById(R.id.layout_main);
            // The note is shown in brackets above the content, so a note abc with content xyz
            // shows [abc] on one line and xyz on the next; OK opens the result screen with request
            // code 1.
            String content = "[" + item.note + "]" + lineSeparator + item.content;
            snackbar = Snackbar.make(layout, content, Snackbar.LENGTH_LONG);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ResultActivity.class);
                    intent.putExtra("EXTRA_DATA", item);
                    startActivityForResult(intent, 1);
                }
            });
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.show();
        }
        else if (scanFragment.isFileDumpScanMode()) {
            // Buffered for exportFiledumpList; the snackbar shows the running count, so the third
            // buffered scan shows the mode label followed by 3.
            filedumpList.add(item);
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            LinearLayout layout = findViewById(R.id.layout_main);
            String content = getString(R.string.filedump_scan_mode) + ": " + filedumpList.size() + lineSeparator + "[" + item.note + "]" + lineSeparator + item.content;
            snackbar = Snackbar.make(layout, content, Snackbar.LENGTH_LONG);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(5);
            snackbar.show();
        } else if (scanOpenMode.equals("app")) {
            // openResult returns true when another app took the item, and then no result screen
            // opens.
            if (ScanUtils.openResult(this, item)) {
                return;
            }
            // Open the result screen when the result could not be opened in an app.
            Intent intent = new Intent(MainActivity.this, ResultActivity.class);
            intent.putExtra("EXTRA_DATA", item);
            startActivityForResult(intent, 1);
        } else {
            // Open the result screen.
            Intent intent = new Intent(MainActivity.this, ResultActivity.class);
            intent.putExtra("EXTRA_DATA", item);
            startActivityForResult(intent, 1);
        }
    }

    public void pickFileForScan() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {"image/*", "application/pdf"};
        photoPickerIntent.setType("*/*");
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        try {
            startActivityForResult(photoPickerIntent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void startScreenCapture() {
        // Android 5.0 (API 21) and below get an unsupported-device dialog. Newer versions ask the
        // system for capture consent, which is answered with request code 2.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.screen_caputure_not_support_device_title);
            builder.setMessage(R.string.screen_caputure_not_support_device_message);
            builder.setPositiveButton(android.R.string.ok, null);
            alertDialog = builder.create();
            if (!isFinishing()) {
                alertDialog.show();
            }
        } else {
            MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (projectionManager == null) return;
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 2);
        }
    }

    /**
     * Stores the row position before launching, so the request-code 1 branch of onActivityResult
     * knows which history row to refresh or remove.
     */
    public void openResultForItem(int position, HistoryItem item) {
        editingPosition = position;
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("EXTRA_DATA", item);
        startActivityForResult(intent, 1);
    }

    public void handleDeleteResult(int position, HistoryItem item) {
        // Position -1 means delete everything and asks first. A position of 0 or more shows a
        // deleted-item snackbar whose undo hands the item back to HistoryFragment.onItemUpdated at
        // that position. Other negative values do nothing.
        if (position == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.delete_all);
            builder.setMessage(R.string.delete_all_message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CodeStore codeStore = new CodeStore(MainActivity.this);
                    // The store is emptied only after OK; cancel leaves it untouched.
                    codeStore.deleteAll();
                    if (pagerAdapter == null) return;
                    HistoryFragment historyFragment = (HistoryFragment) pagerAdapter.getItem(2);
                    historyFragment.reloadAll();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            alertDialog = builder.create();
            if (!isFinishing()) {
                alertDialog.show();
            }
        } else if (position >= 0) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            LinearLayout layout = findViewById(R.id.layout_main);
            String title = getString(R.string.deleted_item);
            snackbar = Snackbar.make(layout, title, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Undo operation.
                    if (pagerAdapter != null && item != null) {
                        ((HistoryFragment) pagerAdapter.getItem(2)).onItemUpdated(position, item);
                    }
                }
            });
            snackbar.show();
        }
    }

    public void launchPurchaseFlow(int index) {
        // Needs billing to be connected and SKU details to be loaded, and index must be in range;
        // index 1, for example, needs at least two entries. The purchase outcome arrives later in
        // onPurchasesUpdated, and the code returned here is only logged.
        if (!billingReady) return;
        if (skuDetailsList == null || billingClient == null) return;
        if (skuDetailsList.size() < index + 1) return;

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList.get(index))
                .build();
        BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
        Log.d(logTag, "launchBillingFlow() response code = " + responseCode.getResponseCode());
    }

    public void openCreateCodeScreen(int index) {
        // Maps create-tab indexes 0 to 10 to their create screens; 0 and 1 both open the text
        // screen, 1 prefilled from the clipboard. Other indexes are ignored.
        switch (index) {
            case 0: openTextCodeScreen(false); break;
            case 1: openTextCodeScreen(true); break;
            case 2: openAppCodeScreen(); break;
            case 3: openEventCodeScreen(); break;
            case 4: openWiFiCodeScreen(); break;
            case 5: openUrlCodeScreen(); break;
            case 6: openAddressCodeScreen(); break;
            case 7: openTelCodeScreen(); break;
            case 8: openEmailCodeScreen(); break;
            case 9: openSmsCodeScreen(); break;
            case 10: openMapCodeScreen(); break;
        }
    }

    /**
     * Forwards touches on the scan frame area to ScanFragment.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LockableViewPager viewPager = findViewById(R.id.viewPager);
        // A touch is inspected only on the scan tab and only once the pager exists; every event is
        // still passed on to normal dispatch at the end.
        if (viewPager.getCurrentItem() > 0 || pagerAdapter == null) {
            return super.dispatchTouchEvent(ev);
        }

        ScanFragment scanFragment = (ScanFragment) pagerAdapter.getItem(0);
        Rect zoomButtonRect = scanFragment.getZoomButtonRect();
        // If no zoom button area has been measured yet, there is nothing to intercept.
        if (zoomButtonRect == null || zoomButtonRect.isEmpty()) {
            return super.dispatchTouchEvent(ev);
        }
        int x = (int) ev.getRawX();
        // Raw screen coordinates are shifted into the fragment's space by subtracting the status
        // bar and the tab strip above it, then clamped at 0. A raw y of 300 with a 60 px status
        // bar and 120 px tabs gives 120.
        int y = (int) ev.getRawY() - ScanUtils.getStatusBarHeight(this) - findViewById(R.id.tabLayout).getHeight();
        y = (y < 0) ? 0 : y;

        // A press inside the button starts a drag and locks pager swiping, so dragging the frame
        // cannot switch tabs.
        if (zoomButtonRect.contains(x, y) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchActive = true;
            viewPager.setSwipeable(false);
            scanFragment.setLastTouch(x, y);
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (touchActive) {
                scanFragment.saveFrameSize();
            }
            touchActive = false;
            viewPager.setSwipeable(true);
        }
        else if (touchActive && ev.getAction() == MotionEvent.ACTION_MOVE) {
            scanFragment.dragFrame(x, y);
        }
        return super.dispatchTouchEvent(ev);
    }

    private void vibrateOnScan(SharedPreferences prefs) {
        // The preference holds a duration in milliseconds as a string, default 100; a value of 0
        // or less turns vibration off. The string is parsed with Integer.valueOf, so it must be
        // numeric.
        int vibratePauseMs = Integer.valueOf(prefs.getString("key_list_scan_vibrate", "100"));

        if (vibratePauseMs > 0) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(vibratePauseMs);
            }
        }
    }

    /**
     * Writes the whole history to a backup.csv with the optional prefix. Its seven columns are
     * read back in the same order by importHistoryFromCsv: timestamp, created, format, starred,
     * note, type and content. The header labels these create, like and category where the fields
     * are created, starred and type.
     */
    private void backupToCsv() {
        File tempFile = resolveBackupFile(false, false);
        if (tempFile == null) return;

        CodeStore codeStore = new CodeStore(this);
        List<HistoryItem> items = codeStore.getAll();
        // An empty history shows an error and writes no file.
        if (items.size() == 0) {
            String title = getString(R.string.error);
            String message = getString(R.string.no_history_data);
            showMessageDialog(title, message);
            return;
        }

        CsvWriter cw = new CsvWriter();
        try (CsvAppender csvWriter = cw.append(tempFile, StandardCharsets.UTF_8)) {
            csvWriter.appendLine("timestamp","create","format","like","note","category","contents");
            for (HistoryItem item : items) {
                csvWriter.appendField(String.valueOf(item.timestamp));
                csvWriter.appendField(String.valueOf(item.created));
                csvWriter.appendField(item.format);
                csvWriter.appendField(String.valueOf(item.starred));
                csvWriter.appendField(item.note);
                csvWriter.appendField(item.type.toString());
                csvWriter.appendField(item.content);
                csvWriter.endLine();
            }
        } catch (IOException | NoSuchMethodError e) {
            e.printStackTrace();
            String title = getString(R.string.error);
            String message = getString(R.string.backup_write_error);
            showMessageDialog(title, message);
            return;
        }
        // On success, the dialog message is the file's absolute path.
        showMessageDialog(getString(R.string.backup), tempFile.getAbsolutePath());
    }

    /**
     * Builds a spreadsheet of the whole history with a header and seven columns: date-time, scan
     * or create, format, star, memo (the note), category (the type) and content. It uses a
     * timestamped backup_ name from resolveExportFile rather than the fixed CSV name.
     */
    private void exportToXlsx() {
        // Export the scan history to an xlsx file.
        File tempFile = resolveBackupFile(false, true);
        if (tempFile == null) return;

        CodeStore codeStore = new CodeStore(this);
        List<HistoryItem> itemList = codeStore.getAll();
        if (itemList.size() == 0) {
            String title = getString(R.string.error);
            String message = getString(R.string.no_history_data);
            showMessageDialog(title, message);
            return;
        }

        try (Workbook wb = new XSSFWorkbook(); FileOutputStream fileOut = new FileOutputStream(tempFile)) {
            Sheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName("[sheet1*?]"));
            CreationHelper createHelper = wb.getCreationHelper();
            short rowNumber = 0;
            Row row = sheet.createRow(rowNumber++);
            row.createCell(0).setCellValue(createHelper.createRichTextString(getString(R.string.datetime)));
            row.createCell(1).setCellValue(createHelper.createRichTextString(getString(R.string.type)));
            row.createCell(2).setCellValue(createHelper.createRichTextString(getString(R.string.format)));
            row.createCell(3).setCellValue(createHelper.createRichTextString(getString(R.string.star)));
            row.createCell(4).setCellValue(createHelper.createRichTextString(getString(R.string.memo)));
            row.createCell(5).setCellValue(createHelper.createRichTextString(getString(R.string.category)));
            row.createCell(6).setCellValue(createHelper.createRichTextString(getString(R.string.content)));
            for (HistoryItem item : itemList) {
                Row rowItem = sheet.createRow(rowNumber++);
                String format = item.format;
                Long time = item.timestamp;
                // created false means the item came from a scan, so that column reads scan; a
                // created item reads create.
                boolean scanned = !item.created;
                boolean starred = item.starred;
                String memo = item.note;
                String category = item.type.toString();
                String content = item.content;
                rowItem.createCell(0).setCellValue(createHelper.createRichTextString(ScanUtils.formatFullDateTime(MainActivity.this, time)));
                rowItem.createCell(1).setCellValue(createHelper.createRichTextString(scanned ? getString(R.string.scan) : getString(R.string.create)));
                rowItem.createCell(2).setCellValue(createHelper.createRichTextString(format));
                // Unstarred rows show a dash instead of the star label.
                rowItem.createCell(3).setCellValue(createHelper.createRichTextString(starred ? getString(R.string.star) : "-"));
                rowItem.createCell(4).setCellValue(createHelper.createRichTextString(memo));
                rowItem.createCell(5).setCellValue(createHelper.createRichTextString(category));
                rowItem.createCell(6).setCellValue(createHelper.createRichTextString(content));
            }
            wb.write(fileOut);
            fileOut.close();
        } catch (Exception e) {
            String title = getString(R.string.error);
            String message = getString(R.string.backup_write_error);
            showMessageDialog(title, message);
            return;
        }
        showMessageDialog(getString(R.string.backup), tempFile.getAbsolutePath());
    }

    /**
     * Reads the backup.csv that backupToCsv writes, from the same location, replaces the stored
     * history with its rows, and reloads the history tab. A missing file shows no_backup_file
     * instead.
     */
    private void importHistoryFromCsv() {
        File tempFile = resolveBackupFile(true, false);
        if (tempFile == null) {
            String title = getString(R.string.error);
            String message = getString(R.string.no_backup_file);
            showMessageDialog(title, message);
            return;
        }

        CodeStore codeStore = new CodeStore(this);
        // Every row is read before the history is replaced, so a file that fails keeps it.
        List<HistoryItem> items = new ArrayList<>();

        CsvReader cr = new CsvReader();
        try (CsvParser csvReader = cr.parse(tempFile, StandardCharsets.UTF_8)) {
            // The first row is the header written by backupToCsv and is discarded.
            csvReader.nextRow(); // skip header
            CsvRow record;
            while ((record = csvReader.nextRow()) != null) {
                HistoryItem item = new HistoryItem();
                item.timestamp = Long.parseLong(record.getField(0));
                // A flag is true only for the exact text true; any other text reads as false.
                item.created = record.getField(1).equals("true");
                item.format = record.getField(2);
                item.starred = record.getField(3).equals("true");
                item.note = record.getField(4);
                item.type = HistoryItem.ItemType.fromString(record.getField(5));
                item.content = record.getField(6);
                items.add(item);
            }
        } catch (IOException | NoSuchMethodError | NumberFormatException | IndexOutOfBoundsException e) {
            e.printStackTrace();
            showMessageDialog(getString(R.string.error), getString(R.string.unexpected_error));
            return;
        }
        // Rows are saved in file order after the old history is emptied.
        codeStore.deleteAll();
        for (HistoryItem item : items) {
            codeStore.save(item);
        }
        // The store has already been replaced even when the adapter is missing; only the on-screen
        // refresh and the confirmation are skipped.
        if (pagerAdapter == null) return;
        HistoryFragment fragment = (HistoryFragment) pagerAdapter.getItem(2);
        fragment.reloadAll();
        showMessageDialog(getString(R.string.history_import), getString(R.string.history_import_done));
    }

    /**
     * On API 29 and below, files go in a QrCodes folder under the public Pictures directory, which
     * must be creatable; above that, in the app's own external Pictures folder. CSV uses the fixed
     * prefix plus backup.csv, and spreadsheets a timestamped name. With shouldExist true, a
     * missing file returns null, which the import reads as no backup.
     */
    private File resolveBackupFile(boolean shouldExist, boolean isXlsx) {
        String importExportPath;
        File tempFile = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            importExportPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/QrCodes/";
            // The directory check runs after the File object is built; if the folder cannot be
            // created, the file is discarded and null is returned.
            tempFile = isXlsx ? resolveExportFile(true) : new File(importExportPath + exportFilePrefix() + "backup.csv");
            if (!ScanUtils.createDirectory(importExportPath)) return null;
        } else {
            tempFile = isXlsx ? resolveExportFile(true) : new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), exportFilePrefix() + "backup.csv");
        }

        if (tempFile == null) return null;
        if (shouldExist && !tempFile.exists()) return null;
        return tempFile;
    }

    private String buildExportFileName() {
        // Strips colons, spaces, commas and slashes from the locale-formatted date-time so the
        // result can be used as a file name; a value like ab:cd, e/f becomes abcdef.xlsx.
        String timestamp = ScanUtils.formatDateTime(this, System.currentTimeMillis());
        return timestamp.replace(":","").replace(" ","").replace(",","").replace("/","") + ".xlsx";
    }

    private String exportFilePrefix() {
        // default gives no prefix. device gives the model name plus an underscore. Any other
        // setting uses the custom text plus an underscore, or no prefix when that text is empty;
        // custom text lab gives lab_backup.csv.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String exportFileNameType = sharedPref.getString("key_list_export_filename_type", "default");
        String newFilenamePrefix = "";

        if (exportFileNameType.equals("default")) {
            newFilenamePrefix = "";
        } else if (exportFileNameType.equals("device")) {
            newFilenamePrefix = Build.MODEL + "_";
        } else {
            if (sharedPref.getString("key_export_custom_prefix_user_input", "").equals("")) {
                newFilenamePrefix = "";
            } else {
                newFilenamePrefix = sharedPref.getString("key_export_custom_prefix_user_input", "") + "_";
            }
        }
        return newFilenamePrefix;
    }

    /**
     * backup true inserts backup_ before the timestamp, which exportToXlsx uses; false gives the
     * plain file-dump name. Prefix lab_ with backup true gives lab_backup_ followed by the
     * timestamp name. On API 29 and below, a folder that cannot be created returns null.
     */
    private File resolveExportFile(boolean backup) {
        int sdkVersion = Build.VERSION.SDK_INT;
        File file = null;
        if (sdkVersion <= Build.VERSION_CODES.Q) {
            String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/QrCodes/";
            file = new File(dir + exportFilePrefix() + (backup ? "backup_" : "") + buildExportFileName());
            if (!ScanUtils.createDirectory(dir)) return null;
        } else {
            String prefix = exportFilePrefix() + (backup ? "backup_" : "") + buildExportFileName();
            file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), prefix);
        }
        return file;
    }

    private void initAds() {
        // Configure ads.
        AdAvailability adAvailability = new AdChecker(this).check();
        if (adAvailability == AdAvailability.NOT_NEED) return;

        LinearLayout adArea = findViewById(R.id.linearLayout_ads_area);

        // Stop if the ad area does not exist.
        if (adArea == null) return;
        if (adAvailability == AdAvailability.WARNING) return;

        MobileAds.initialize(this, getString(R.string.admob_app_id));
        initConsent();
    }

    private void applyScanOrientation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String orientation = prefs.getString("key_list_scan_orientation", "auto");

        // Unknown values fall back to unspecified, the same as auto.
        switch (orientation) {
            case "auto": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
            case "portrait": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
            case "landscape": setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
            default: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); break;
        }
    }

    private void setupBilling() {
        // Resets readiness and SKU data, then connects. A successful connection loads product
        // details and restores earlier purchases. A disconnect only clears billingReady; nothing
        // here reconnects.
        billingReady = false;
        skuDetailsList = null;
        // enablePendingPurchases is required by the billing library before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingReady = true;
                    Log.i(logTag, "onBillingSetupFinished() response: OK");
                    querySkuDetails();
                } else {
                    Log.w(logTag, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
                Log.e(logTag, "onBillingServiceDisconnected()");
            }
        });
    }

    private void setupTabs() {
        // Tab icons and labels are matched by index to the adapter's pages: scan, create, history,
        // preferences. A missing tab or custom view is skipped, and a failure inside one tab is
        // logged without stopping the others.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ViewPager viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new HistoryPagerAdapter(fragmentManager, this);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        int[] drawables = new int[] {R.drawable.outline_camera_alt_black_24dp, R.drawable.outline_edit_black_24dp, R.drawable.outline_restore_black_24dp, R.drawable.outline_settings_black_24dp};
        int[] texts = new int[] {R.string.scan, R.string.create, R.string.history, R.string.preferences};

        for (int i = 0; i < 4; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) continue;
            tab.setCustomView(R.layout.custom_tab);
            View view = tab.getCustomView();
            if (view == null) continue;

            try {
                ImageView tabContentImage = view.findViewById(R.id.tabContentImage);
                tabContentImage.setImageResource(drawables[i]);
                TextView tabContentText = view.findViewById(R.id.tabContentText);
                tabContentText.setText(texts[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openAppCodeScreen() {
        Intent intent = new Intent(this, CreateAppCodeActivity.class);
        startActivity(intent);
    }

    private void openAddressCodeScreen() {
        Intent intent = new Intent(this, CreateAddressCodeActivity.class);
        startActivity(intent);
    }

    private void openEmailCodeScreen() {
        Intent intent = new Intent(this, CreateEmailCodeActivity.class);
        startActivity(intent);
    }

    private void openEventCodeScreen() {
        Intent intent = new Intent(this, CreateEventCodeActivity.class);
        startActivity(intent);
    }

    private void openMapCodeScreen() {
        Intent intent = new Intent(this, CreateMapCodeActivity.class);
        startActivity(intent);
    }

    private void openSmsCodeScreen() {
        Intent intent = new Intent(this, CreateSmsCodeActivity.class);
        startActivity(intent);
    }

    private void openTelCodeScreen() {
        Intent intent = new Intent(this, CreateTelCodeActivity.class);
        startActivity(intent);
    }

    private void openTextCodeScreen(boolean clipboard) {
        Intent intent = new Intent(this, CreateTextCodeActivity.class);
        intent.setType("text/*");
        String sharedText = null;
        // With clipboard true, the first clip item's text is sent as EXTRA_TEXT. A clip item with
        // no text becomes an empty string through the caught exception. No clipboard or no clip
        // leaves the extra null.
        if (clipboard) {
            ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData != null) {
                    try {
                        sharedText = clipData.getItemAt(0).getText().toString();
                    } catch (NullPointerException e) {
                        sharedText = "";
                        e.printStackTrace();
                    }
                }
            }
        }
        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(intent);
    }

    private void openUrlCodeScreen() {
        Intent intent = new Intent(this, CreateUrlCodeActivity.class);
        startActivity(intent);
    }

    private void openWiFiCodeScreen() {
        Intent intent = new Intent(this, CreateWiFiCodeActivity.class);
        startActivity(intent);
    }

    private void showConsentForm() {
        // The form cannot be cancelled, so the user must tap OK, which records personalized
        // consent both in the consent SDK and in consentHelper.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.privacy_policy);
        builder.setMessage(R.string.consent_form_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(MainActivity.this).setConsentStatus(ConsentStatus.PERSONALIZED);
                consentHelper.setPersonalizedAds(true);
            }
        });
        builder.setNegativeButton(R.string.consent_form_check_google_policy, null);
        consentDialog = builder.create();
        if (!isFinishing()) {
            try {
                consentDialog.show();
                // The negative button's listener is replaced after show, so tapping it opens the
                // partner-sites policy page in a browser while the dialog stays open.
                consentDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Uri uri = Uri.parse("https://policies.google.com/technologies/partner-sites");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showUpdateDialog() {
        // Returns early if the dialog is already on screen. Update opens the store listing, falls
        // back to the web listing when no store app handles the market link, and then finishes the
        // activity. Later only closes the dialog.
        if (updateDialog != null && updateDialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_update_title);
        builder.setMessage(R.string.action_new_version_message);
        builder.setPositiveButton(R.string.action_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getString(R.string.app_package)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.app_package)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });
        builder.setNegativeButton(R.string.action_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        updateDialog = builder.create();
        if (!isFinishing()) {
            try {
                updateDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show simple message dialog.
     *
     * @param title Title to display
     * @param message Message to display
     */
    private void showMessageDialog(String title, String message) {
        // Replaces any message dialog already showing. A null title removes the title area through
        // FEATURE_NO_TITLE, which has to be requested before the dialog is shown.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        alertDialog = builder.create();
        if (title == null) {
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    private void showUpdateSnackbar() {
        // The snackbar stays until OK, which calls completeUpdate to install the downloaded
        // update. It is anchored to the container view, unlike the other snackbars, which use
        // layout_main.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        CoordinatorLayout layout = findViewById(R.id.container);
        try {
            snackbar = Snackbar.make(layout, getString(R.string.action_new_version_message), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appUpdateManager != null) {
                        appUpdateManager.completeUpdate();
                    }
                }
            });
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            if (textView != null) {
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(5);
            }
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestCameraPermission() {
        // Explains the need first. OK clears the flag and asks the system with request code 1,
        // whose grant restarts the activity through onRequestPermissionsResult.
        if (permissionRequesting) return;
        permissionRequesting = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.string_notify_permission_title);
        builder.setMessage(R.string.string_notify_permission_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                permissionRequesting = false;
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.CAMERA}, 1);
            }
        });
        permissionDialog = builder.create();
        if (!isFinishing()) {
            permissionDialog.show();
        }
    }

    private void configureScanner() {
        // Sets the rating prompt's conditions (no waiting days, one launch, one-day reminder
        // interval) and shows it if they are met; it runs from handler message 1 after returning
        // from the result screen.
        AppRate appRate = AppRate.with(this);
        appRate
                .setInstallDays(0)
                .setLaunchTimes(1)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int resultCode) {
                        // do nothing
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }

    private void checkCameraPermission() {
        // Only a missing camera permission leads to the explanatory dialog.
        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) return;
        requestCameraPermission();
    }

    private boolean checkStoragePermission() {
        // Returns true at once when ScanUtils reports permission. Otherwise it shows a dialog
        // whose OK requests write and read storage with code 2 and returns false so the caller
        // stops. The caller is not resumed later, because a grant restarts the activity.
        if (ScanUtils.hasStoragePermissions(this)) return true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.storage_permission_title);
        builder.setMessage(R.string.storage_permission_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            }
        });
        permissionDialog = builder.create();
        if (!isFinishing()) {
            permissionDialog.show();
        }
        return false;
    }

    private void initConsent() {
        // Outside the EEA with a known location, ads are personalized without asking. Inside it or
        // when unknown, a stored PERSONALIZED or NON_PERSONALIZED choice is applied, and any other
        // status shows the consent form. A failed update leaves the settings unchanged.
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {getString(R.string.admob_pub_id)};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                boolean inEea = consentInformation.isRequestLocationInEeaOrUnknown();
                consentHelper.setInEeaOrUnknown(inEea);
                if (!inEea) {
                    consentHelper.setPersonalizedAds(true);
                    return;
                }
                if (consentStatus == ConsentStatus.PERSONALIZED) {
                    consentHelper.setPersonalizedAds(true);
                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    consentHelper.setPersonalizedAds(false);
                } else {
                    showConsentForm();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });
    }

    private void setupAppUpdate() {
        // Registers the install listener before asking for update info, so download progress
        // reaches it. When an update is available, a flexible update is preferred over an
        // immediate one, and both start with request code 4.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.registerListener(installStateListener);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (appUpdateInfo == null) return;
                if (appUpdateInfo.updateAvailability() == com.google.android.play.core.install.model.UpdateAvailability.UPDATE_AVAILABLE) {
                    if (appUpdateInfo.isUpdateTypeAllowed(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE)) {
                        startUpdateFlow(appUpdateInfo, com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE);
                    } else if (appUpdateInfo.isUpdateTypeAllowed(com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE)) {
                        startUpdateFlow(appUpdateInfo, com.google.android.play.core.install.model.AppUpdateType.IMMEDIATE);
                    }
                }
            }
        });
    }

    /**
     * Only DOWNLOADED and INSTALLED lead to action: DOWNLOADED shows the install snackbar and
     * INSTALLED unregisters this listener; the other states are only logged.
     */
    private final InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if(state.installStatus() == com.google.android.play.core.install.model.InstallStatus.CANCELED) {
                Log.d(logTag, "onStateUpdate / installStatus = CANCELED");
            }
            else if(state.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADING) {
                Log.d(logTag, "onStateUpdate / installStatus = DOWNLOADING");
            }
            else if(state.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
                Log.d(logTag, "onStateUpdate / installStatus = DOWNLOADED");
                onUpdateDownloaded();
            } else if(state.installStatus() == com.google.android.play.core.install.model.InstallStatus.FAILED) {
                Log.e(logTag, "onStateUpdate / installStatus = FAILED");
            } else if(state.installStatus() == com.google.android.play.core.install.model.InstallStatus.INSTALLING) {
                Log.d(logTag, "onStateUpdate / installStatus = INSTALLING");
            } else if(state.installStatus() == com.google.android.play.core.install.model.InstallStatus.INSTALLED) {
                Log.d(logTag, "onStateUpdate / installStatus = INSTALLED");
                if (appUpdateManager != null){
                    appUpdateManager.unregisterListener(installStateListener);
                }
            }
        }
    };

    /**
     * Request code 4 has no branch in onActivityResult, so its result goes to the base class; a
     * failed start is only logged.
     */
    private void startUpdateFlow(AppUpdateInfo appUpdateInfo, int updateType) {
        if (appUpdateManager == null) return;
        final int REQ_CODE_VERSION_UPDATE = 4;
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, this, REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // Rechecks on every resume, so an update that finished downloading while the activity was
        // in the background still gets its install snackbar.
        super.onResume();

        if (appUpdateManager != null) {
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.installStatus() == com.google.android.play.core.install.model.InstallStatus.DOWNLOADED) {
                        onUpdateDownloaded();
                    }
                }
            });
        }
    }

    private void onUpdateDownloaded() {
        if (appUpdateManager == null) return;
        showUpdateSnackbar();
    }

    @Override
    public void onDestroy() {
        // Dismisses any dialog still showing before the window goes away, then unregisters the
        // capture receiver registered in onCreate; an unregister failure is logged.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (consentDialog != null && consentDialog.isShowing()) {
            consentDialog.dismiss();
        }
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        if (screenCaptureReceiver != null) {
            try {
                unregisterReceiver(screenCaptureReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    private void querySkuDetails() {
        // Builds the SKU list from PremiumStore's product ids and requests their details as in-app
        // items; the result is stored only on success. restorePurchases starts at once, not after
        // the details arrive.
        PremiumStore premiumStore = new PremiumStore(this);
        List<String> skuList = new ArrayList<String>();
        for (int i = 0; i < premiumStore.getProductCount(); i++) {
            skuList.add(premiumStore.getProductIdAt(i));
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                    Log.i(logTag, "onSkuDetailsResponse() response: OK");
                    Log.d(logTag, "onSkuDetailsResponse() = " + skuDetails.toString());
                    skuDetailsList = skuDetails;
                } else {
                    Log.e(logTag, "onSkuDetailsResponse() error code: " + billingResult.getResponseCode());
                }
            }
        });
        restorePurchases();
    }

    private void restorePurchases() {
        // Marks premium as soon as any history record is for a product PremiumStore owns, stopping
        // at the first match; this method only ever sets premium to true.
        if (billingClient == null) return;
        final PremiumStore premiumStore = new PremiumStore(this);
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && list != null) {
                    for (PurchaseHistoryRecord record : list) {
                        if (premiumStore.isProductOwned(record.getSku())) {
                            Log.d(logTag, "onPurchaseHistoryResponse(): response " + record.toString());
                            premiumStore.savePremium(true);
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK hands each purchase to handlePurchase. USER_CANCELED clears premium for any listed
        // purchase of a known product. Any other code clears premium outright.
        PremiumStore premiumStore = new PremiumStore(this);
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d(logTag, "onPurchasesUpdated() response = USER_CANCELED");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (premiumStore.isProductOwned(purchase.getSku())) {
                        premiumStore.savePremium(false);
                    }
                }
            }
        } else {
            premiumStore.savePremium(false);
            Log.e(logTag, "onPurchasesUpdated() response = " + billingResult.getResponseCode());
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Ignores products PremiumStore does not know. A completed purchase that is not yet
        // acknowledged is acknowledged first, and premium is saved in the acknowledgement
        // callback. An already acknowledged one is saved at once. Pending and other states are
        // only logged.
        final PremiumStore premiumStore = new PremiumStore(this);
        if (!premiumStore.isProductOwned(purchase.getSku())) return;

        if (purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                Log.d(logTag, "handlePurchase(): not isAcknowledged");
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        premiumStore.savePremium(true);
                        Log.d(logTag, "onAcknowledgePurchaseResponse(): Purchase acknowledged");
                    }
                });
            } else {
                premiumStore.savePremium(true);
                Log.d(logTag, "handlePurchase(): isAcknowledged");
            }
        } else {
            Log.e(logTag, "handlePurchase() status = " + purchase.getPurchaseState());
        }
    }

}
