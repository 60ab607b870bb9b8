/*
 * Wraps the premium flag kept in the default shared preferences, plus a fixed list of product ids.
 * isProductOwned accepts the four listed ids and the subscription id, while getProductCount and
 * getProductIdAt walk only the four listed ones.
 */
package billing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The premium (no ads) flag and the products the app sells.
 */
public class PremiumStore {
    /** Index 0 removes the ads; 1 to 3 are the support items of the settings' support dialog. */
    private static final List<String> PRODUCT_IDS = Arrays.asList(
            "app_item_no_ads", "app_item_support_1", "app_item_support_2", "app_item_support_3");
    /**
     * Kept apart from PRODUCT_IDS, so isProductOwned recognizes it but it is never counted or
     * returned by index.
     */
    private static final String SUBSCRIPTION_ID = "app_subs";

    private final SharedPreferences prefs;

    public PremiumStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isPremium() {
        // False until savePremium(true) has been stored.
        return prefs.getBoolean("key_premium", false);
    }

    public void savePremium(boolean premium) {
        prefs.edit().putBoolean("key_premium", premium).apply();
    }

    /**
     * Whether a purchased product is one of this app's.
     */
    public boolean isProductOwned(String productId) {
        return PRODUCT_IDS.contains(productId) || SUBSCRIPTION_ID.equals(productId);
    }

    public int getProductCount() {
        return PRODUCT_IDS.size();
    }

    public String getProductIdAt(int index) {
        return PRODUCT_IDS.get(index);
    }
}
