/*
 * Hosts the app's settings screen, built from R.xml.preference, and turns clicks on action-style
 * preferences into dialogs, purchases, store links, mail, links to web pages and a logo picker.
 * onAttach caches the host activity before onCreatePreferences runs, and most helpers use that
 * cached reference. The dialogs shown by the helpers share one alertDialog field, and
 * onDestroyView dismisses it. Picking a logo is a two-step round trip: pickLogoImage starts a
 * picker with request code 321, and onActivityResult handles that code by scaling the image and
 * saving it to a private file. It then stores the picked URI's path in the preferences.
 */
package app.history;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.velterix.qrcode.MainActivity;
import com.velterix.qrcode.barcode.reader.scanner.R;
import ads.AdChecker;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The single alertDialog field holds the most recently built helper dialog, so each helper that
 * assigns it replaces the reference to the previous one.
 */
public class SettingsFragment
        extends PreferenceFragmentCompat {
    /**
     * Set in onAttach, which the framework calls before onCreate, so it is already set when
     * onCreatePreferences runs.
     */
    private Activity activity;
    // AlertDialog
    //----------------------------------------
    private AlertDialog alertDialog;

    /**
     * Reset Settings
     *
     * @param preference preference
     */
    private void resetSettings(Preference preference) {
        // Reset preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        // All the listed keys are removed in one edit before the XML defaults are written back, so
        // any key that has a default in R.xml.preference ends up at that default.
        SharedPreferences.Editor editor = pref.edit();

        // Remove keys
        editor.remove("key_list_scan_vibrate");
        editor.remove("key_checkbox_scan_copy_clipboard");
        editor.remove("key_list_scan_open_mode");
        editor.remove("key_list_scan_orientation");
        editor.remove("key_list_scan_frame_layout");
        editor.remove("key_checkbox_save_history");
        editor.remove("key_list_save_image_format");
        editor.remove("key_list_save_history_limit_num");
        editor.remove("key_checkbox_scan_sound");
        editor.remove("key_checkbox_result_detail_mode");
        editor.remove("key_list_scan_camera_id");
        editor.remove("key_checkbox_insert_logo_image");
        editor.remove("key_select_logo_image");
        editor.remove("key_list_save_image_size");
        editor.remove("key_list_language");
        editor.remove("key_list_history_sort_mode");
        editor.remove("key_list_theme");
        editor.remove("key_list_export_filename_type");
        editor.remove("key_export_custom_prefix");
        editor.remove("key_export_custom_prefix_user_input");
        // The four scan-frame custom size keys, for portrait and landscape, are cleared with the
        // rest; any of these with no default in R.xml.preference simply stays unset afterwards.
        editor.remove("ScanFrameCustomSizeWidth");
        editor.remove("ScanFrameCustomSizeHeight");
        editor.remove("ScanFrameCustomSizeWidth_landscape");
        editor.remove("ScanFrameCustomSizeHeight_landscape");
        // apply() updates the in-memory preferences at once and writes to disk later, so
        // setDefaultValues below already sees these keys as absent and fills them; readAgain=true
        // forces the defaults to be read even if they were applied before.
        editor.apply();

        // Set default values
        PreferenceManager.setDefaultValues(preference.getContext(), R.xml.preference, true);

        // Message
        //----------------------------------------
        Context context = preference.getContext();
        Toast.makeText(context, R.string.settings_other_reset_done, Toast.LENGTH_LONG).show();
    }

    /**
     * Pick Logo Image
     */
    private void pickLogoImage() {
        // Select Image
        Intent intent;
        // Before KitKat there is no document picker, so ACTION_GET_CONTENT is used; from KitKat
        // on, ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits results to streams that can be
        // opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");

        try {
            // Request code 321 must match the check in onActivityResult; if no app can handle the
            // intent, the exception is logged and nothing else happens.
            startActivityForResult(intent, 321);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show Support Dialog
     */
    private void showSupportDialog() {
        // Hide AlertDialog
        // ----------------------------------------
        if (alertDialog != null && alertDialog.isShowing()) {
            // Closing the previous dialog first keeps only one helper dialog on screen, because
            // the field is about to be overwritten.
            alertDialog.dismiss();
        }

        // List order matters: the tapped position becomes the purchase index passed to
        // MainActivity.
        final String[] purchase_items = new String[]{getString(R.string.app_purchase_item_0), getString(R.string.app_purchase_item_1), getString(R.string.app_purchase_item_2)};

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_support)
                .setItems(purchase_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions 0 to 2 map to purchase flows 1 to 3, so the second item (which
                        // = 1) calls launchPurchaseFlow(2); index 0 is used by the
                        // key_app_purchase preference.
                        if (which >= 0 && which <= 2 && activity != null) {
                            ((MainActivity) activity).launchPurchaseFlow(which + 1);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        alertDialog = builder.create();

        // Showing a window for an activity that is finishing can throw, so the dialog is only
        // shown while the activity is still alive.
        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Send Feedback to Email Address
     *
     * @param context context
     */
    private void sendFeedbackEmail(Context context) {
        final String address = "support@mail.example";
        // The subject takes the form "[<inquiry string>] <app name>", with both parts read from
        // string resources.
        final String subject = "[" + getString(R.string.inquiry) + "] " + getString(R.string.app_name);
        final String newLine = System.getProperty("line.separator");
        String footer;

        // Four line breaks leave empty room at the top of the body, above a dashed separator and a
        // block of device details.
        footer = newLine + newLine + newLine + newLine;
        footer += "------------------------" + newLine;
        footer += "App Version: " + ScanUtils.getVersionName(context) + newLine;
        footer += "Brand: " + Build.BRAND + newLine;
        footer += "Device: " + Build.DEVICE + newLine;
        footer += "Model: " + Build.MODEL + newLine;
        footer += "Product: " + Build.PRODUCT + newLine;
        // SDK_INT is the numeric API level, not the release name.
        footer += "Android OS: " + Build.VERSION.SDK_INT + newLine;
        footer += "Locale: " + Locale.getDefault() + newLine;
        // The footer text is passed as the body argument, together with a one-element recipient
        // array and the subject.
        ScanUtils.sendEmail(context, new String[]{address}, subject, footer);
    }

    /**
     * Show Export Prefix Preferences Dialog
     */
    private void showExportPrefixDialog() {
        // Hide AlertDialog
        // ----------------------------------------
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

        // Build Dialog
        // ----------------------------------------
        final EditText input = new EditText(activity);
        input.setHint(R.string.settings_export_filename_prefix_input_hint);
        // Pre-fills the field with the stored prefix, or with an empty string when none has been
        // saved.
        input.setText(pref.getString("key_export_custom_prefix_user_input", ""));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.settings_export_filename_prefix)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputStr = input.getText().toString();
                        if (inputStr != null) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                            // The text is stored exactly as typed, including an empty string;
                            // Cancel leaves the stored value unchanged.
                            editor.putString("key_export_custom_prefix_user_input", inputStr);
                            editor.apply();
                        }
                    }
                });
        // Replacing the shared reference lets onDestroyView dismiss this dialog if the view goes
        // away while it is open.
        alertDialog = builder.create();

        if (!activity.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Open Privacy Policy
     */
    private void openPrivacyPolicy() {
        // Uri
        // --------------------------------------------------
        final String privacyUrl = "https://docs.example/privacy-policy";
        Uri uri;

        try {
            uri = Uri.parse(privacyUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // With no app able to view the URL, the exception is logged and the tap does nothing.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show Ads Consent Dialog
     */
    private void showAdsConsentDialog() {
        final AdChecker checker = new AdChecker(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so the dialog closes only through OK or No, each of which records a
        // consent choice.
        builder.setTitle(R.string.privacy_policy)
                .setMessage(R.string.privacy_policy_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK records PERSONALIZED in the consent library and also tells AdChecker
                        // to use personalized ads; No records NON_PERSONALIZED and turns them off.
                        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                        checker.setPersonalizedAds(true);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        checker.setPersonalizedAds(false);
                    }
                })
                .setNeutralButton(R.string.consent_form_check_google_policy, null);
        alertDialog = builder.create();

        if (!activity.isFinishing()) {
            alertDialog.show();

            // The neutral button opens Google's policy page without closing the dialog
            Button viewButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // getButton only returns a button once the dialog has been shown, which is why the
            // neutral listener is replaced after show(); the button's default handling would
            // otherwise dismiss the dialog.
            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri;
                    final String url = "https://policies.google.com/technologies/partner-sites";

                    uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Hide AlertDialog
        // ----------------------------------------
        if (alertDialog != null && alertDialog.isShowing()) {
            // Dismissing here, before the view is torn down, stops an open dialog from outliving
            // the fragment's view.
            alertDialog.dismiss();
        }

        super.onDestroyView();
    }

    // onCreatePreferences
    // ----------------------------------------
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference hierarchy; every findPreference call below depends on this
        // having run first.
        addPreferencesFromResource(R.xml.preference);

        // Hide privacy pref
        if (!new AdChecker(activity).isConsentNeeded()) {
            // The ads privacy entry is hidden when AdChecker reports that no consent is needed.
            Preference privacy = findPreference("key_app_privacy_policy_for_ads");
            privacy.setVisible(false);
        }

        // Version
        // --------------------------------------------------
        Preference pref = findPreference("key_app_version");
        // The version entry is read-only and shows the version name from ScanUtils as its summary.
        pref.setSummary(ScanUtils.getVersionName(activity));

        // Select Logo Image
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(activity);
        pref = findPreference("key_select_logo_image");
        // Shows the stored logo path, which onActivityResult writes, or an empty summary if no
        // logo has been picked.
        pref.setSummary(shared.getString("key_select_logo_image", ""));

        // Theme
        pref = findPreference("key_list_theme");
        if (pref != null) {
            // A theme change relaunches MainActivity with NEW_TASK and CLEAR_TOP; returning true
            // still lets the new value be saved, and a failed launch is only logged.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
        }
    }

    // onPreferenceTreeClick
    // ----------------------------------------
    @Override
    public boolean onPreferenceTreeClick(Preference pref) {
        // Every branch below checks for a null key, because preferences without a key can also be
        // clicked.
        final String key = pref.getKey();
        Activity act = getActivity();

        if (key != null && key.equals("key_settings_all_reset")) {
            if (act != null && !act.isFinishing()) {
                new AlertDialog.Builder(act)
                        .setTitle(R.string.settings_other_reset)
                        .setMessage(R.string.settings_other_reset_message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Resets all keys through the clicked preference's context, then
                                // restarts the host activity with its own launch intent.
                                resetSettings(pref);

                                // Restart app
                                act.finish();
                                // Calling overridePendingTransition(0, 0) after both finish and
                                // startActivity turns off the close and open animations, so the
                                // restart looks like an in-place refresh.
                                act.overridePendingTransition(0, 0);
                                startActivity(act.getIntent());
                                act.overridePendingTransition(0, 0);
                            }
                        })
                        .show();
            }

            // The reset branch returns true directly and skips the call to super that every other
            // branch reaches.
            return true;
        } else if (key != null && key.equals("key_play_store")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The market scheme opens the store app directly; if nothing handles it, the catch
                // block retries with the web address for the same package id.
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
        } else if (key != null && key.equals("key_play_store_others")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The same two-step fallback applies here for the developer page: the market
                // scheme first, then the https store page.
                intent.setData(Uri.parse("market://developer?id=Sample+Studio"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } else if (key != null && key.equals("key_settings_info")) {
            if (activity != null) {
                // The information and language branches show a plain message dialog, held in the
                // shared field, with only an OK button.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.information)
                        .setMessage(R.string.information_message)
                        .setPositiveButton(android.R.string.ok, null);
                alertDialog = builder.create();

                if (!activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else if (key != null && key.equals("key_list_language")) {
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.settings_language)
                        .setMessage(R.string.settings_language_catuion_message)
                        .setPositiveButton(android.R.string.ok, null);
                alertDialog = builder.create();

                if (!activity.isFinishing()) {
                    alertDialog.show();
                }
            }
        } else if (key != null && key.equals("key_app_privacy_policy_for_ads")) {
            // The remaining keys hand off to helpers; key_app_purchase calls
            // launchPurchaseFlow(0), which is kept apart from the indices 1 to 3 used by the
            // support dialog.
            showAdsConsentDialog();
        } else if (key != null && key.equals("key_email")) {
            sendFeedbackEmail(act);
        } else if (key != null && key.equals("key_select_logo_image")) {
            pickLogoImage();
        } else if (key != null && key.equals("key_privacy_policy")) {
            openPrivacyPolicy();
        } else if (key != null && key.equals("key_app_purchase")) {
            if (activity != null) {
                ((MainActivity) activity).launchPurchaseFlow(0);
            }
        } else if (key != null && key.equals("key_app_support")) {
            showSupportDialog();
        } else if (key != null && key.equals("key_export_custom_prefix")) {
            showExportPrefixDialog();
        }

        // All branches except reset end here, so the superclass still does its default handling
        // for the clicked preference.
        return super.onPreferenceTreeClick(pref);
    }

    // onActivityResult
    // ----------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the logo picker's request code is handled; a cancelled pick or any other code
        // leaves the settings unchanged.
        if (requestCode == 321) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                if (data != null) {
                    uri = data.getData();
                }

                // A missing intent or URI ends the handling without any message.
                if (uri == null) {
                    return;
                }

                // The user picked a image.
                // The Intent's data (uri) identifies the image.
                Bitmap bmp;
                try {
                    // Decodes the full image from the content resolver; if reading fails, the
                    // exception is logged and nothing is saved.
                    bmp = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                if (bmp == null) {
                    Toast.makeText(activity,
                            R.string.unexpected_error,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Resize & Save to storage
                // --------------------------------------------------
                FileOutputStream outputStream = null;
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

                try {
                    // MODE_PRIVATE replaces any earlier generate_logo.png in the app's internal
                    // files directory.
                    outputStream = activity.openFileOutput("generate_logo.png", Context.MODE_PRIVATE);

                    // Generate logo
                    if (bmp.getWidth() > 256 || bmp.getHeight() > 256) {
                        // Any side over 256 scales the image to exactly 256x256 without filtering,
                        // so the aspect ratio is not kept: 1024x512 becomes 256x256, while 200x100
                        // is left unchanged.
                        bmp = Bitmap.createScaledBitmap(bmp, 256, 256, false);
                    }

                    // Save logo bitmap as PNG.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Only runs when the file was opened; the value stored is the picked URI's
                        // path component, not the location of the saved PNG.
                        String path = uri.getPath();
                        if (path != null) {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("key_select_logo_image", path);
                            editor.apply();
                            // Updates the visible summary at once, so it matches what
                            // onCreatePreferences shows the next time the screen is built.
                            Preference selectImage = findPreference("key_select_logo_image");
                            selectImage.setSummary(path);
                        }
                    }
                }
            }
        }
    }

    // onAttach
    // ----------------------------------------
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        // Cached for the helpers, which build dialogs and read preferences through this activity
        // instead of calling getActivity().
        activity = act;
    }
}
