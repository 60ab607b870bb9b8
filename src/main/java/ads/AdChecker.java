/*
 * Decides on ads from the premium flag in PremiumStore and stores the ad consent answers. Both
 * live in the same default shared preferences.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import billing.PremiumStore;

/**
 * Decides whether ads are shown and keeps the user's ad consent answers.
 */
public class AdChecker {
    private final Context context;
    private final SharedPreferences prefs;

    public AdChecker(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only two of the three values come out here: NOT_NEED when premium has been saved, otherwise
     * NEED.
     */
    public AdAvailability check() {
        if (new PremiumStore(context).isPremium()) {
            return AdAvailability.NOT_NEED;
        }
        return AdAvailability.NEED;
    }

    public void setPersonalizedAds(boolean personalized) {
        prefs.edit().putBoolean("key_ads_personalized", personalized).apply();
    }

    public void setInEeaOrUnknown(boolean inEeaOrUnknown) {
        prefs.edit().putBoolean("key_ads_in_eea_or_unknown", inEeaOrUnknown).apply();
    }

    /** Consent is asked in the EEA, and wherever the location is not known yet. */
    public boolean isConsentNeeded() {
        // Defaults to true, so consent is asked until setInEeaOrUnknown has stored false.
        return prefs.getBoolean("key_ads_in_eea_or_unknown", true);
    }
}
