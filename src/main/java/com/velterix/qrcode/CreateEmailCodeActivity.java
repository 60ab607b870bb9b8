package com.velterix.qrcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;

import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.EmailAddressParsedResult;

import app.history.ScanUtils;

import ads.AdAvailability;
import ads.AdChecker;
import ads.NativeAdController;

import data.CodeStore;
import data.HistoryItem;

import androidx.appcompat.app.ActionBar;

/**
 * Activity for create E-mail code
 */
public class CreateEmailCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Member variables
     */
    private NativeAdController adView;  // AdMob
    private boolean adsLoaded;
    private HistoryItem codeData;
    private AlertDialog dialog;
    private boolean editMode;
    private boolean codeGenerated;

    /**
     * Validate E-mail address
     * @param email E-mail address
     * @return true if valid
     */
    private boolean isValidEmail(String email) {
        String regex = "^[a-zA-Z0-9!#$%&'_`/=~\\*\\+\\-\\?\\^\\{\\|\\}]+(\\.[a-zA-Z0-9!#$%&'_`/=~\\*\\+\\-\\?\\^\\{\\|\\}]+)*+(.*)@"
                + "[a-zA-Z0-9][a-zA-Z0-9\\-]*(\\.[a-zA-Z0-9\\-]+)+$";
        // String.matches needs the whole input to match, so a leading or trailing space makes the
        // address fail.
        return email.matches(regex);
    }

    /**
     * Load native ads
     */
    private void loadAds() {
        AdChecker adChecker = new AdChecker(this);
        AdAvailability adAvailability = adChecker.check();
        // There are three early exits: no ads needed, no ads area in the layout, or a WARNING
        // state. Only otherwise is a controller created, so adView may stay null, which the
        // lifecycle methods check.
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

        ab.setTitle(getString(R.string.create_code) + " - " + getString(R.string.email));
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Confirm whether to save and exit
     */
    private void confirmSaveAndExit() {
        // With nothing to keep, the activity finishes at once. This happens when no code was
        // generated on this screen or the content is empty, so an untouched item in edit mode is
        // not written back.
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
                CodeStore codeStore = new CodeStore(CreateEmailCodeActivity.this);
                // editMode decides whether the existing history entry is overwritten or a new one
                // is stored.
                if (editMode) {
                    codeStore.update(codeData);
                } else {
                    codeStore.save(codeData);
                }

                finish();
            }
        });
        dialog = builder.create();
        // A dialog needs a live window, so it is not shown once the activity is finishing.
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
                // Check E-mail address
                EditText toEditText = findViewById(R.id.et_email_to);
                String to = toEditText.getText().toString();
                if (to.length() == 0 || !isValidEmail(to)) {
                    toEditText.setError(getString(R.string.create_code_error));
                    return;
                } else {
                    toEditText.setError(null);
                }

                // Get subject
                EditText subjectEditText = findViewById(R.id.et_email_subject);
                String subject = subjectEditText.getText().toString();

                // Check message contents
                EditText messageEditText = findViewById(R.id.et_email_contents);
                String message = messageEditText.getText().toString();
                // 1000 is the same limit the counter in onCreate counts down from. Longer text
                // shows a negative count there and is rejected here.
                if (message.length() > 1000) {
                    messageEditText.setError(getString(R.string.create_code_error));
                    return;
                } else {
                    messageEditText.setError(null);
                }

                // Generate a barcode that has email address
                codeGenerated = true;
                // Backslash, semicolon and colon in the subject and body are escaped, so each
                // field ends only at its own separator.
                String content = "MATMSG:TO:" + to + ";SUB:" + escapeField(subject) + ";BODY:" + escapeField(message) + ";";
                Result resultData = new Result(content, null, null, BarcodeFormat.QR_CODE);
                // In edit mode the item received through the intent is changed in place and marked
                // changed, so the save prompt updates that entry rather than adding a new one.
                if (!editMode) {
                    codeData = ScanUtils.createScanHistoryItem(this, true, resultData, resultData.getText(), resultData.getBarcodeFormat(), false);
                } else {
                    codeData.content = resultData.getText();
                    codeData.modified = true;
                }

                // Show generated code image
                Intent intent = new Intent(CreateEmailCodeActivity.this, ImageViewActivity.class);
                intent.putExtra("EXTRA_DATA", codeData);
                startActivity(intent);

                break;
            default:
                break;
        }
    }

    private static String escapeField(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(":", "\\:");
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
        setContentView(R.layout.activity_create_email_code);
        adsLoaded = false;
        codeGenerated = false;

        // Create button click listener
        Button createBtn = findViewById(R.id.btn_create_code);
        createBtn.setOnClickListener(this);

        // Message counter
        final TextView messageCounter = findViewById(R.id.tv_message_counter);
        final EditText messageView = findViewById(R.id.et_email_contents);
        messageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Shows the characters left against the 1000 limit checked in onClick. For
                    // example, 250 typed shows 750 and 1010 typed shows -10.
                    int numOfWords = 1000 - s.length();
                    String counter = "" + numOfWords;
                    messageCounter.setText(counter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Set up toolbar
        setupToolbar();

        // Get intent data
        codeData = (HistoryItem) getIntent().getSerializableExtra("EXTRA_DATA");
        editMode = getIntent().getBooleanExtra("EXTRA_EDIT_MODE", false);
        // The form is prefilled only when an item arrives with edit mode set. Otherwise it starts
        // empty and onClick builds a new item.
        if (codeData == null || !editMode) {
            return;
        }

        // Decode the data
        Result data = new Result(
                codeData.content, null, null, BarcodeFormat.QR_CODE);
        // The cast assumes the stored content parses as an e-mail result.
        EmailAddressParsedResult result = (EmailAddressParsedResult)ResultParser.parseResult(data);

        // Set data
        EditText emailToEditText = findViewById(R.id.et_email_to);
        String[] emailToAddresses = result.getTos();
        // Only the first recipient goes into the single To field.
        if (emailToAddresses != null && emailToAddresses.length > 0) {
            emailToEditText.setText(emailToAddresses[0]);
        }
        ((EditText)findViewById(R.id.et_email_subject)).setText(result.getSubject());
        ((EditText)findViewById(R.id.et_email_contents)).setText(result.getBody());
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        // Dismissed before super.onDestroy so the dialog does not outlive its window.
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
     * @param item - The menu item that was selected.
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
        // The ad is paused before super.onPause and resumed after super.onResume, so it only runs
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

        // The flag is set even when loadAds returned early, so ads are tried once per activity
        // until a configuration change clears it.
        if (hasFocus == true && adsLoaded == false) {
            loadAds();
            adsLoaded = true;
        }
    }
}
