/*
 * Checks what the settings tab drives: full reset, theme change with restart, the export file
 * prefix, ad removal after a recorded purchase, and the ad consent answers. main() grants
 * permissions and builds a settled MainActivity, and settings() turns its ViewPager to the
 * settings page and finds the SettingsFragment there. Dialogs are picked out by their message
 * text, because more than one may be showing. Purchases recorded through BillingClient are cleared
 * after each test so none carries into the next.
 */
package com.velterix.qrcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import ads.AdAvailability;
import ads.AdChecker;
import app.history.ScanUtils;
import app.history.SettingsFragment;
import billing.PremiumStore;
import com.android.billingclient.api.BillingClient;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.HistoryItem;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file, the same one the app and its settings screen use.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @After
    public void forgetPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity main() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private SettingsFragment settings(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        idle();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) return (SettingsFragment) f;
        }
        throw new AssertionError("no settings tab");
    }

    private static AlertDialog dialogWith(Context ctx, int messageId) {
        // Searches every dialog shown so far, not only the latest, and returns the first whose
        // message matches; otherwise fails with the message in the error.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(ctx.getString(messageId))) return (AlertDialog) shown;
        }
        throw new AssertionError("no dialog " + ctx.getString(messageId));
    }

    /**
     * Depth-first search of the view tree for the first EditText; null if there is none.
     */
    private static EditText editTextIn(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = editTextIn(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void resetSetsChangedKeyBackToItsDefault() {
        MainActivity activity = main();
        SettingsFragment settings = settings(activity);
        // Building the page writes its defaults; Beep's agrees with MainActivity's reading (off).
        assertFalse(prefs.getBoolean("key_checkbox_scan_sound", true));
        // A value other than the default, so the reset has something to restore.
        prefs.edit().putString("key_list_scan_frame_layout", "small").commit();
        settings.onPreferenceTreeClick(settings.findPreference("key_settings_all_reset"));
        dialogWith(activity, R.string.settings_other_reset_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the reset the key holds "custom" again, and the activity finishes.
        assertEquals("custom", prefs.getString("key_list_scan_frame_layout", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themeChangeRestartsMainActivityInThatTheme() {
        MainActivity activity = main();
        ListPreference theme = settings(activity).findPreference("key_list_theme");
        // callChangeListener runs the fragment's listener as a user pick would and must accept
        // "2"; setValue then stores it, and MainActivity is started again.
        assertTrue(theme.callChangeListener("2"));
        theme.setValue("2");
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedValue primary = new TypedValue();
        // The restarted instance has to use the theme stored for "2", whose colorPrimary resolves
        // to primary_black.
        restarted.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(ctx.getColor(R.color.primary_black), primary.data);
    }

    @Test
    public void exportPrefixNamesTheBackupFile() {
        MainActivity activity = main();
        SettingsFragment settings = settings(activity);
        // The prefix is used for the file name only when the file name type is "custom".
        prefs.edit().putString("key_list_export_filename_type", "custom").commit();
        settings.onPreferenceTreeClick(settings.findPreference("key_export_custom_prefix"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = editTextIn(dialog.getWindow().getDecorView());
        input.setText("shop");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // One history item is stored so the backup has content to write.
        ScanUtils.createScanHistoryItem(ctx, false, new Result("x", null, null, BarcodeFormat.QR_CODE), "x", BarcodeFormat.QR_CODE, true);
        activity.confirmBackup();
        dialogWith(activity, R.string.backup_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The backup file name is the prefix followed by "_backup.csv".
        assertTrue(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shop_backup.csv").exists());
    }

    private int adsOnResultScreen() {
        HistoryItem item = ScanUtils.createScanHistoryItem(ctx, false, new Result("x", null, null, BarcodeFormat.QR_CODE), "x", BarcodeFormat.QR_CODE, false);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class,
                new Intent(ctx, ResultActivity.class).putExtra("EXTRA_DATA", item)).setup().get();
        // The ads area is filled only once the window gains focus, which the test signals itself.
        result.onWindowFocusChanged(true);
        // One child means an ad was added; zero means none.
        return ((LinearLayout) result.findViewById(R.id.linearLayout_ads_area)).getChildCount();
    }

    @Test
    public void recordedPurchaseRemovesAdsAndNoPurchaseShowsThem() {
        main();
        assertFalse(new PremiumStore(ctx).isPremium());
        assertEquals(AdAvailability.NEED, new AdChecker(ctx).check());
        assertEquals(1, adsOnResultScreen());

        BillingClient.recordPurchaseForTest("app_item_no_ads");
        // PremiumStore is checked only after a new MainActivity start that follows the recorded
        // purchase.
        main();
        assertTrue(new PremiumStore(ctx).isPremium());
        assertEquals(AdAvailability.NOT_NEED, new AdChecker(ctx).check());
        assertEquals(0, adsOnResultScreen());

        PremiumPlanActivity plan = Robolectric.buildActivity(PremiumPlanActivity.class).setup().get();
        idle();
        assertTrue(new PremiumStore(ctx).isPremium());
        // For a premium user the plan screen also shows no banner.
        assertEquals(0, ((android.view.ViewGroup) plan.findViewById(R.id.bannerContainer)).getChildCount());
    }

    @Test
    public void consentAnswersAreStored() {
        MainActivity activity = main();
        // On first start MainActivity shows the consent dialog; agreeing stores PERSONALIZED and
        // sets the preference.
        dialogWith(activity, R.string.consent_form_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(ctx).getConsentStatus());
        assertTrue(prefs.getBoolean("key_ads_personalized", false));

        SettingsFragment settings = settings(activity);
        settings.onPreferenceTreeClick(settings.findPreference("key_app_privacy_policy_for_ads"));
        // Declining in the ads privacy dialog turns both back to non-personalized.
        dialogWith(activity, R.string.privacy_policy_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(ctx).getConsentStatus());
        assertFalse(prefs.getBoolean("key_ads_personalized", true));
    }
}
