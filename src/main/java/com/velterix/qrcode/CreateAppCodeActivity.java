/*
 * Shows the installed apps and makes a QR code that points to the chosen app's store page.
 * onCreate sets up the toolbar and an optional banner ad, then starts AppListTask with the
 * PackageManager. When the task's callback delivers the list, the progress bar is hidden and the
 * ListView is filled through AppListAdapter. Tapping a row builds a store-details address from the
 * package name, wraps it in a HistoryItem through ScanUtils and opens ImageViewActivity. The
 * banner follows the activity's pause, resume and destroy, and the loader is cancelled on destroy.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ads.AdAvailability;
import ads.BannerAd;
import ads.AdChecker;

import com.google.android.gms.ads.AdSize;
import com.velterix.qrcode.barcode.reader.scanner.R;

import androidx.appcompat.app.ActionBar;

import data.HistoryItem;

import app.history.ScanUtils;

import java.util.List;

public class CreateAppCodeActivity extends BaseActivity {
    /**
     * Stays null whenever setupAdBanner returns early, which is why every lifecycle method checks
     * it before use.
     */
    private BannerAd bannerAd;
    private AppListTask appListLoader;

    /**
     * A banner is created only if AdChecker reports neither NOT_NEED nor WARNING and the layout
     * has an ad area. Otherwise no ad view is added.
     */
    private void setupAdBanner() {
        AdChecker adChecker = new AdChecker(this);
        AdAvailability adAvailability = adChecker.check();

        if (adAvailability== AdAvailability.NOT_NEED) {
            return;
        }

        LinearLayout area = findViewById(R.id.linearLayout_ads_area);

        if (area == null) {
            return;
        }

        if (adAvailability == AdAvailability.WARNING){
            return;
        }
        bannerAd = new BannerAd(this, getString(R.string.admob_banner_id), AdSize.SMART_BANNER);

        area.addView(bannerAd.getView());

        bannerAd.load();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        if (ab != null) {
            ab.setTitle(R.string.app_list_title);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The task gets the PackageManager as its input and reports back through the callback.
     * Everything about the list UI is set up only once the apps have arrived.
     */
    private void loadApps() {
        PackageManager manager = getPackageManager();
        appListLoader = new AppListTask(new AppListTask.AppListCallback() {
            @Override
            public void onAppsLoaded(final List<AppListTask.AppInfo> apps) {
                // Hide progress view
                findViewById(R.id.progressBar)
                        .setVisibility(View.INVISIBLE);

                // Display installed applications
                final ListView lv = findViewById(R.id.listView);
                // If the list view cannot be found, the list is left empty.
                if (lv == null) {
                    return;
                }

                lv.setAdapter(new AppListAdapter(CreateAppCodeActivity.this,
                        R.layout.listview_item, apps));
                lv.setFastScrollEnabled(true);
                // Rows hold their own clickable layout, so the item click listener below is
                // reached through the forwarding listener in AppListAdapter rather than through
                // the row itself.
                lv.setItemsCanFocus(true);
                lv.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                ListView list = (ListView) parent;
                                // The tapped AppInfo is looked up by position in the list's
                                // adapter.
                                AppListTask.AppInfo item = (AppListTask.AppInfo) list.getItemAtPosition(position);

                                // Create data to store in qr code
                                String text = "https://play.google.com/store/apps/details?id="
                                        + item.packageName;
                                // The item is built directly from the text and the QR format, and
                                // it is not written to CodeStore here.
                                HistoryItem codeData = ScanUtils.createAppHistoryItem(CreateAppCodeActivity.this, true,
                                        text,
                                        com.google.zxing.BarcodeFormat.QR_CODE, true);

                                // Display the generated image
                                Intent i = new Intent(CreateAppCodeActivity.this, ImageViewActivity.class);
                                i.putExtra("EXTRA_DATA", codeData);
                                startActivity(i);
                            }
                        }
                );
            }
        });

        // Loading starts asynchronously, and the progress bar stays visible until onAppsLoaded
        // runs.
        appListLoader.execute(manager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_app_code);

        setupToolbar();

        setupAdBanner();

        loadApps();
    }

    @Override
    public void onDestroy() {
        // The banner is released and the app loader cancelled before the activity is torn down.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (appListLoader != null) {
            appListLoader.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            // The banner is paused before the superclass handles onPause.
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            // The banner resumes only after the superclass has finished onResume.
            bannerAd.resume();
        }
    }

    /**
     * Binds each AppInfo to a row that shows its icon, label and package name.
     */
    private class AppListAdapter extends ArrayAdapter<AppListTask.AppInfo> {
        private LayoutInflater inflater;

        AppListAdapter(Context context, int textViewResourceId, List<AppListTask.AppInfo> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final AppListTask.AppInfo item = getItem(position);

            View view;
            // A recycled row view is reused when available, and a new one is inflated only when
            // there is none.
            if(convertView == null) {
                view = inflater.inflate(R.layout.listview_item, null);
            }
            else {
                view = convertView;
            }

            // Forward clicks on the row to the list's item click listener
            final View.OnClickListener itemListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListView list = (ListView) parent;
                    // The view's own id is passed as the item id. The click handler in loadApps
                    // reads only the position.
                    list.performItemClick(v, position, v.getId());
                }
            };

            ImageView thumb = view.findViewById(R.id.iv_thumbnail);
            TextView name = view.findViewById(R.id.tv_name);
            TextView nameSub = view.findViewById(R.id.tv_name_sub);

            LinearLayout layoutMain = view.findViewById(R.id.linear_layout_main);
            layoutMain.setOnClickListener(itemListener);

            thumb.setImageDrawable(item.icon);
            name.setText(item.label);
            nameSub.setText(item.packageName);

            return view;
        }
    }
}
