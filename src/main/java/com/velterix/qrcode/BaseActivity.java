/*
 * Sets each screen's theme when it is created, based on the "key_list_theme" preference. Any
 * activity that extends this class and calls super.onCreate before setContentView gets that theme
 * before its layout is inflated.
 */
package com.velterix.qrcode;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.velterix.qrcode.barcode.reader.scanner.R;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Apply the theme chosen in the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference reads as "-1", which takes the locale-based branch.
        String theme_mode = prefs.getString("key_list_theme", "-1");
        int theme_id;
        switch (theme_mode) {
            case "-1":
            // Any value other than "0", "1" or "2" ends up here. For example, "-1" on a device
            // whose language is "ja" gives AppTheme_Blue, and "-1" on an English device gives
            // AppTheme_Light.
            default:
                // No explicit choice: Japanese locale gets the blue theme, others the light one
                String language = Locale.getDefault().getLanguage();
                if (language != null && language.equals("ja")) {
                    theme_id = R.style.AppTheme_Blue;
                } else {
                    theme_id = R.style.AppTheme_Light;
                }
                break;
            case "0":
                theme_id = R.style.AppTheme_Light;
                break;
            case "1":
                theme_id = R.style.AppTheme_Blue;
                break;
            case "2":
                theme_id = R.style.AppTheme_Black;
                break;
        }
        // The theme must be set before the subclass calls setContentView, or views inflated
        // earlier keep the old theme.
        setTheme(theme_id);
    }
}
