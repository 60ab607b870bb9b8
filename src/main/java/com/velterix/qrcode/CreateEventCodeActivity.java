package com.velterix.qrcode;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.ScanUtils;

import calendar.CalendarEvent;
import calendar.CalendarEventParser;

import java.util.Calendar;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

import data.CodeStore;
import data.HistoryItem;

import androidx.appcompat.app.ActionBar;

/**
 * Activity for create event code
 */
public class CreateEventCodeActivity extends BaseActivity implements View.OnClickListener {

    private NativeAdController adView;  // AdMob
    private boolean adsLoaded;
    private HistoryItem codeData;
    private AlertDialog dialog;
    private DatePickerDialog datePickerDialog;
    private boolean editMode;
    private boolean codeGenerated;
    private TimePickerDialog timePickerDialog;

    /**
     * Load native ads
     */
    private void loadAds() {
        AdChecker adChecker = new AdChecker(this);
        AdAvailability adAvailability = adChecker.check();
        // There are three early exits: no ads needed, no ads area in the layout, or a WARNING
        // state. adView stays null in those cases, which pause, resume and destroy check.
        if (adAvailability == AdAvailability.NOT_NEED) {
            return;
        }

        LinearLayout adViewContainer = findViewById(R.id.linearLayout_ads_area);
        if (adViewContainer == null) {
            return;
        }

        if (adAvailability == AdAvailability.WARNING) {
            return;
        }

        // A controller from an earlier load is released before it is replaced.
        if (adView != null) {
            adView.destroy();
        }
        adView = new NativeAdController(this, adViewContainer, getString(R.string.admob_native_advance_id));
        adView.load();
    }

    /**
     * Setup toolbar (ActionBar)
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }

        ab.setTitle(getString(R.string.create_code) + " - " + getString(R.string.event));
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Confirm whether to save and exit
     */
    private void confirmSaveAndExit() {
        // With no generated code or empty content the activity finishes at once. An untouched item
        // in edit mode is not written back.
        if (!codeGenerated || codeData == null || codeData.content == null || codeData.content.equals("")) {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_create_code_save);
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Save code data into history
                CodeStore codeStore = new CodeStore(CreateEventCodeActivity.this);
                // editMode decides whether the existing history entry is overwritten or a new one
                // is saved.
                if (editMode) {
                    codeStore.update(codeData);
                } else {
                    codeStore.save(codeData);
                }

                finish();
            }
        });
        dialog = builder.create();
        // The prompt is shown only while the activity is not finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_create_code:
                // Check title
                EditText titleView = findViewById(R.id.et_title);
                String title = titleView.getText().toString();
                if (title.length() == 0) {
                    titleView.setError(getString(R.string.create_code_error));
                    return;
                } else {
                    titleView.setError(null);
                }

                // Get event start date time
                final EditText startTimeView = findViewById(R.id.et_start_time);
                String start = startTimeView.getText().toString();
                // Only emptiness is checked here; the text is passed on to setDtStart as it
                // stands.
                if (start.length() == 0) {
                    startTimeView.setError(getString(R.string.create_code_error));
                    return;
                } else {
                    startTimeView.setError(null);
                }

                // Get event end date time
                final EditText endTimeView = findViewById(R.id.et_end_time);
                String end = endTimeView.getText().toString();
                if (end.length() == 0) {
                    endTimeView.setError(getString(R.string.create_code_error));
                    return;
                } else {
                    endTimeView.setError(null);
                }

                // Get event location
                EditText locationView = findViewById(R.id.et_location);
                String location = locationView.getText().toString();

                // Get memo
                EditText memoView = findViewById(R.id.et_memo);
                String memo = memoView.getText().toString();

                // Generate a barcode that has title
                CalendarEvent event = new calendar.CalendarEvent();
                event.setSummary(title);
                event.setLocation(location);
                event.setDescription(memo);
                event.setDtStart(start);
                event.setDtEnd(end);

                String eventData = event.toIcsString();
                BarcodeFormat format = BarcodeFormat.QR_CODE;
                // Rendering is tried first. On a null result a snackbar is shown and the method
                // returns before codeGenerated is set or any item is built.
                if (ScanUtils.generateBarcodeBitmap(this, eventData, format, 1.0f) == null) {
                    Snackbar.make(
                            findViewById(R.id.layout_main),
                            getString(R.string.create_code_error),
                            Snackbar.LENGTH_LONG)
                            .setAction(android.R.string.ok, null)
                            .show();
                    return;
                }

                // Show generated code image
                codeGenerated = true;
                Result resultData = new Result(event.toIcsString(), null, null, format);
                // In edit mode the received item is changed in place and marked changed, so the
                // save prompt updates it instead of storing a new one.
                if (!editMode) {
                    codeData = ScanUtils.createScanHistoryItem(this, true, resultData, resultData.getText(), resultData.getBarcodeFormat(), false);
                } else {
                    codeData.content = resultData.getText();
                    codeData.modified = true;
                }

                Intent intent = new Intent(CreateEventCodeActivity.this, ImageViewActivity.class);
                intent.putExtra("EXTRA_DATA", codeData);
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    /**
     * Called by the system when the device configuration changes while your activity is running.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing the flag and loading again rebuilds the ad for the new configuration.
        adsLoaded = false;
        loadAds(); // Refresh AdView
    }

    /**
     * Called when the activity is starting.
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
     *                            Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_create_event_code);
        adsLoaded = false;
        codeGenerated = false;

        // Create button click listener
        Button createBtn = findViewById(R.id.btn_create_code);
        createBtn.setOnClickListener(this);

        // Date picker on date time field
        final EditText startTimeView = findViewById(R.id.et_start_time);
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                int year, month, date;
                // A tap while a date picker is showing is ignored. The start and end fields share
                // this one dialog, so an open end-date picker also blocks the start field. The
                // picker opens at today's date, not at the date already in the field.
                if (datePickerDialog != null) {
                    if (datePickerDialog.isShowing()) {
                        return;
                    }

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    date = calendar.get(Calendar.DAY_OF_MONTH);
                }
                else {
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    date = calendar.get(Calendar.DAY_OF_MONTH);
                }

                datePickerDialog = new DatePickerDialog(CreateEventCodeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Builds the date part of a compact date-time, adding 1 because the
                        // picker's month is 0-based. For example, 2024, month 2, day 5 gives
                        // "20240305T".
                        String date = Integer.toString(year) + String.format("%02d", (month + 1));
                        date += String.format("%02d", dayOfMonth) + "T";
                        startTimeView.setText(date);

                        // Show time picker
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(CreateEventCodeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String time = startTimeView.getText().toString();
                                // Appends to the text already in the field, which at this point is
                                // the date just set. For example, 9:07 gives "20240305T090700";
                                // seconds are always "00".
                                time += String.format("%02d", hourOfDay) + String.format("%02d", minute) + "00";
                                startTimeView.setText(time);
                            }
                        }, hour, minute, true);

                        if (!CreateEventCodeActivity.this.isFinishing()) {
                            timePickerDialog.show();
                        }
                    }
                },
                        year, month, date
                );

                // The picker is shown only while the activity is still alive.
                if (!CreateEventCodeActivity.this.isFinishing()) {
                    datePickerDialog.show();
                }
            }
        });

        final EditText endTimeView = findViewById(R.id.et_end_time);
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                int year, month, date;
                // Shares datePickerDialog with the start field, so a picker open for either one
                // blocks this tap.
                if (datePickerDialog != null) {
                    if (datePickerDialog.isShowing()) {
                        return;
                    }

                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    date = calendar.get(Calendar.DAY_OF_MONTH);
                }
                else {
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    date = calendar.get(Calendar.DAY_OF_MONTH);
                }

                datePickerDialog = new DatePickerDialog(CreateEventCodeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Same format as the start field: a 0-based month plus 1, then "T". For
                        // example, 2024, month 11, day 31 gives "20241231T".
                        String date = Integer.toString(year) + String.format("%02d", (month + 1));
                        date += String.format("%02d", dayOfMonth) + "T";
                        endTimeView.setText(date);

                        // Show time picker
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        timePickerDialog = new TimePickerDialog(CreateEventCodeActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String time = endTimeView.getText().toString();
                                // Hour, minute and "00" seconds are appended after the date, for
                                // example "20241231T183000".
                                time += String.format("%02d", hourOfDay) + String.format("%02d", minute) + "00";
                                endTimeView.setText(time);
                            }
                        }, hour, minute, true);

                        if (!CreateEventCodeActivity.this.isFinishing()) {
                            timePickerDialog.show();
                        }
                    }
                },
                        year, month, date
                );

                if (!CreateEventCodeActivity.this.isFinishing()) {
                    datePickerDialog.show();
                }
            }
        });

        // Set up toolbar
        setupToolbar();

        // Get intent data
        codeData = (HistoryItem) getIntent().getSerializableExtra("EXTRA_DATA");
        editMode = getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
        // The form is prefilled only for an item received in edit mode. Otherwise onClick creates
        // a new history item.
        if (codeData == null || !editMode) {
            return;
        }

        // Decode the contents
        CalendarEvent event = CalendarEventParser.parseEvent(codeData.content);
        // If the stored content does not parse as an event the form stays empty. editMode stays
        // true, so saving still updates the item that was passed in.
        if (event == null) {
            return;
        }

        // Set data
        ((EditText)findViewById(R.id.et_title)).setText(event.getSummary());
        // Start and end are written back in the same text form the pickers produce.
        startTimeView.setText(event.getDtStart());
        endTimeView.setText(event.getDtEnd());
        ((EditText)findViewById(R.id.et_location)).setText(event.getLocation());
        ((EditText)findViewById(R.id.et_memo)).setText(event.getDescription());
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // All three dialogs are dismissed before super.onDestroy so none outlives the activity's
        // window.
        if (datePickerDialog != null && datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }

        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Called when a key was pressed down and not handled by any of the views
     * inside of the activity. So, for example, key presses while the cursor
     * is inside a TextView will not trigger the event (unless it is a navigation
     * to another object) because TextView handles its own key presses.
     *
     * @param keyCode - See {@link KeyEvent#getKeyCode() KeyEvent.getKeyCode()}.
     * @param event - Description of the key event.
     * @return If you handled the event, return true. If you want to allow the
     *         event to be handled by the next receiver, return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key is consumed so that leaving always goes through the save prompt.
                confirmSaveAndExit();
                return true;
            default:
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hook method called when a menu item is selected. Change it to
     * return true to consume it here.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow takes the same path as the back key.
                confirmSaveAndExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pause the native ad.
     */
    @Override
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so it runs only
        // while the activity is in the foreground.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Resume the native ad.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Called when the window of the activity gains or loses focus.
     * Ads are loaded the first time the window gains focus.
     *
     * @param hasFocus Whether the window of this activity has focus.
     *
     * @see #onPause
     * @see #onResume
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The flag is set even if loadAds returned early, so ads are tried once until a
        // configuration change clears it.
        if (hasFocus == true && adsLoaded == false) {
            loadAds();
            adsLoaded = true;
        }
    }
}
