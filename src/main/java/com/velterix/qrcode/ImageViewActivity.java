/*
 * Shows the code images of one or more history items in a swiping pager and lets the user save,
 * share or print the visible one. onCreate reads the items from the intent, fills the pager and
 * starts it at a large position aligned to the first item; showPage maps each raw pager position
 * back onto the list and caches the current item and its bitmap, which save and share then use.
 * Save and share need storage permission first, and a grant leads to a delayed app restart. A
 * banner ad is added when the ad check allows it, and its pause, resume and destroy follow the
 * activity's.
 */
package com.velterix.qrcode;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.print.PrintHelper;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.snackbar.Snackbar;
import com.velterix.qrcode.barcode.reader.scanner.R;

import app.history.ScanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ads.AdAvailability;
import ads.AdChecker;
import ads.BannerAd;
import data.CodeStore;
import data.HistoryItem;
import adapter.ImagePagerAdapter;

public class ImageViewActivity extends BaseActivity
{
    /**
     * Holds at least one item whenever onCreate gets past the intent checks, so the modulo in
     * showPage never divides by zero.
     */
    private ArrayList<HistoryItem> items;
    private HistoryItem currentItem;
    /**
     * Index into items of the shown page, equal to the raw pager position modulo items.size();
     * basePosition keeps the raw position.
     */
    private int currentPosition;
    private int basePosition;

    private ViewPager2 viewPager;

    /**
     * Bitmap of the shown page as returned by the adapter; save and share read it and onDestroy
     * recycles it.
     */
    private Bitmap currentBitmap;

    private AlertDialog permissionDialog;
    private BannerAd adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        setupAds();

        viewPager = findViewById(R.id.viewpager2);

        currentPosition = 0;

        // The list extra wins; otherwise a single EXTRA_DATA item is wrapped into a one-element
        // list with swiping turned off, and with neither the activity finishes right away.
        items = (ArrayList<HistoryItem>) getIntent().getSerializableExtra("EXTRA_DATA_LIST");
        if(items != null && items.size() > 0)
        {
            currentItem = items.get(0);
        }
        else
        {
            currentItem = (HistoryItem) getIntent().getSerializableExtra("EXTRA_DATA");
            if(currentItem != null)
            {
                items = new ArrayList<>();
                items.add(currentItem);
                viewPager.setUserInputEnabled(false);
            }
            else
            {
                finish();
                return;
            }
        }

        ImagePagerAdapter adapter = new ImagePagerAdapter(ImageViewActivity.this, items);
        viewPager.setAdapter(adapter);

        // Start near the middle of the int range, aligned to the first item
        basePosition = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % items.size();
        viewPager.setCurrentItem(basePosition, false);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
            @Override
            public void onPageSelected(int position)
            {
                super.onPageSelected(position);
                // showPage must run before updatePageIndicator, because the indicator reads the
                // currentPosition that showPage sets.
                showPage(position);
                updatePageIndicator();
            }
        });

        setupToolbar();

        // currentPosition is still 0 here, which matches the first-item alignment of basePosition,
        // so the indicator already reads "1 / n".
        updatePagerVisibility();

        // Sets currentItem and currentBitmap for the starting page directly, so the menu actions
        // work before any swipe.
        showPage(basePosition);
    }

    private void showPage(int position)
    {
        if(position < 0)
        {
            return;
        }

        basePosition = position;
        // With 3 items, 1073741823 is divisible by 3, so raw position 1073741825 maps to index 2.
        currentPosition = position % items.size();
        currentItem = items.get(currentPosition);
        ImagePagerAdapter adapter = (ImagePagerAdapter)viewPager.getAdapter();
        if(adapter != null)
        {
            currentBitmap = adapter.getBitmap(currentPosition);
        }
    }

    private void setupAds()
    {
        AdChecker adChecker = new AdChecker(this);
        AdAvailability adAvailability = adChecker.check();
        // Ads are skipped when the check says they are not needed or returns WARNING, and also
        // when the layout has no ad container.
        if(adAvailability == AdAvailability.NOT_NEED)
        {
            return;
        }

        LinearLayout linearLayout = findViewById(R.id.linearLayout_ads_area);
        if(linearLayout == null)
        {
            return;
        }

        if(adAvailability == AdAvailability.WARNING)
        {
            return;
        }

        adManager = new BannerAd(this, getString(R.string.admob_banner_id), getAdSize());
        linearLayout.addView(adManager.getView());
        adManager.load();
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Adaptive banners take a width in dp: 1080 px at density 2.625 gives 411 dp after
        // truncation.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void updatePagerVisibility()
    {
        // A single item needs no page counter, so the whole pager controls row is hidden.
        if(items == null || items.size() == 1)
        {
            LinearLayout layout = findViewById(R.id.linearLayout_pager);
            layout.setVisibility(View.GONE);
            return;
        }

        updatePageIndicator();
    }


    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setTitle(R.string.show_image);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.image_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Print renders the scroll view, while save and share use currentBitmap.
        switch(item.getItemId())
        {
            case R.id.action_save_image:
                this.saveImage();
                return true;

            case R.id.action_share:
                this.shareImage();
                return true;

            case R.id.action_print:
                this.printImage();
                return true;

            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the scroll view's first child at its full laid-out size, including parts scrolled
     * off screen, into a new ARGB_8888 bitmap; a child with zero width or height makes
     * createBitmap throw rather than return null.
     */
    private Bitmap captureScrollView(ScrollView view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getChildAt(0).getWidth(), view.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap == null)
        {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);
        view.getChildAt(0).draw(canvas);

        return bitmap;
    }

    private void printImage()
    {
        ScrollView scrollView = findViewById(R.id.sv_main);
        Bitmap bitmap = captureScrollView(scrollView);
        printBitmap(bitmap);
    }

    private void printBitmap(Bitmap bitmap)
    {
        // Nothing is printed when the capture failed or the activity is closing; any exception
        // from the print framework is caught and logged.
        if (bitmap == null || isFinishing())
        {
            return;
        }

        try
        {
            PrintHelper printHelper = new PrintHelper(ImageViewActivity.this);
            printHelper.setColorMode(PrintHelper.COLOR_MODE_COLOR);
            // Fit scaling keeps the whole capture on one page.
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            printHelper.printBitmap("job_print_code", bitmap);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void shareImage()
    {
        // Without permission the dialog is shown and this call shares nothing.
        if(!checkStoragePermission())
        {
            return;
        }

        if(currentBitmap == null)
        {
            return;
        }

        // Each share overwrites the same share.png file.
        Uri imgUri = saveBitmapForSharing(currentBitmap);
        // An image that could not be written is not shared.
        if(imgUri == null)
        {
            return;
        }

        try
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setDataAndType(imgUri, "image/png");
            // The read grant lets the receiving app open the content URI without holding storage
            // permission itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(ScanUtils.getTypeLabelResId(currentItem.type)));
            intent.putExtra(Intent.EXTRA_TEXT, currentItem.content);
            intent.putExtra(Intent.EXTRA_EMAIL, "");
            intent.putExtra(Intent.EXTRA_STREAM, imgUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        }
        catch(ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Schedules MainActivity through AlarmManager 100 ms ahead and finishes this activity;
     * FLAG_CANCEL_CURRENT replaces any pending restart with request code 1.
     */
    private void restartApp()
    {
        Intent intent = new Intent(ImageViewActivity.this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ImageViewActivity.this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        finish();
    }

    /**
     * Returns true at once when the permissions are held; otherwise shows a non-cancelable dialog
     * whose OK button requests write and read storage with request code 1, and returns false so
     * the caller stops.
     */
    private boolean checkStoragePermission()
    {
        if(ScanUtils.hasStoragePermissions(this))
        {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.storage_permission_title);
        builder.setMessage(R.string.storage_permission_message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                ActivityCompat.requestPermissions(ImageViewActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
            }
        });
        permissionDialog = builder.create();
        // A dialog shown on a finishing activity would try to attach to a window that is going
        // away.
        if(!isFinishing())
        {
            permissionDialog.show();
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // Only the first result, the write permission, decides whether the app restarts.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    restartApp();
                }
        }
    }

    private void saveImage()
    {
        if(!checkStoragePermission())
        {
            return;
        }

        if(currentBitmap == null)
        {
            return;
        }

        // The formatted timestamp is stripped of ':', spaces, ',' and '/', so the name holds no
        // path separators or characters awkward in file names.
        String fileName = ScanUtils.formatDateTime(this, currentItem.timestamp).replace(":", "").replace(" ", "").replace(",", "").replace("/", "");
        CodeStore codeStore = new CodeStore(ImageViewActivity.this);
        // CodeStore picks the storage location; the name it returns is shown to the user in the
        // snackbar.
        String saveFileName = codeStore.saveBitmap(fileName, currentBitmap);

        LinearLayout linearLayout = findViewById(R.id.layout_main);
        // The empty listener only provides an OK button, and tapping it dismisses the snackbar.
        Snackbar.make(linearLayout, getString(R.string.save_to_image_done) + " " + saveFileName, Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        }).show();
    }

    private Uri saveBitmapForSharing(Bitmap bitmap)
    {
        // Written under the app's internal files directory; a single mkdir is enough because
        // getFilesDir already exists.
        File cachePath = new File(getFilesDir(), "images/");
        if(!cachePath.exists())
        {
            cachePath.mkdir();
        }

        File newFile = new File(cachePath, "share.png");
        try
        {
            FileOutputStream stream = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }

        // The authority must match a FileProvider declared for the app whose paths cover
        // files/images, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(this, "com.velterix.qrcode.barcode.reader.scanner.fileprovider", newFile);
    }

    private void updatePageIndicator()
    {
        TextView textView = findViewById(R.id.tv_page);
        // One-based for display: index 2 of 5 items reads "3 / 5".
        textView.setText((currentPosition + 1) + " / " + items.size());
    }

    @Override
    public void onDestroy()
    {
        // Dismissing here keeps the dialog's window from outliving the activity.
        if(permissionDialog != null && permissionDialog.isShowing())
        {
            permissionDialog.dismiss();
        }

        if(adManager != null)
        {
            adManager.destroy();
        }

        if(currentBitmap != null)
        {
            // Frees the pixel memory now instead of waiting for garbage collection; the field is
            // cleared so nothing uses the recycled bitmap.
            currentBitmap.recycle();
        }
        currentBitmap = null;

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The banner is paused and resumed with the activity when one was created.
        if(adManager != null)
        {
            adManager.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(adManager != null)
        {
            adManager.resume();
        }
    }
}
