/*
 * Finds the launcher activity by querying the package manager with the MAIN/LAUNCHER intent rather
 * than by naming a class, builds it and lets it settle. For each ViewPager page it then draws the
 * window's decor view into a bitmap, writes it as a PNG under target/start and prints the path.
 * Native graphics mode is what makes the drawn pixels real.
 */
package com.velterix.qrcode;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.velterix.qrcode.barcode.reader.scanner.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: the launcher activity from the manifest,
 * settled, with a PNG of each of its four tabs under target/. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match is taken; if no activity answers the launcher intent, get(0) throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<?> activityClass = Class.forName(info.activityInfo.name);
        android.app.Activity activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class),
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The order must match the pager's page order; the names serve only as file names.
        String[] names = {"scan", "create", "history", "settings"};
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < names.length; i++) {
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            // setup() has laid out the decor view; a zero width or height would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The relative path resolves against the test JVM's working directory.
            File png = new File("target/start/" + names[i] + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(png.getAbsolutePath());
        }
    }
}
