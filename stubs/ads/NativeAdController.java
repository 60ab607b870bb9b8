/* Stand-in for a Mobile Ads native ad (the ad service is not rebuilt): load() puts a plain box marked "Ad" in the container. */
package ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NativeAdController {
    private final Activity activity;
    private final LinearLayout container;
    private TextView adView;

    public NativeAdController(Activity activity, LinearLayout container, String adUnitId) {
        this.activity = activity;
        this.container = container;
    }

    public void load() {
        if (adView != null) return;
        adView = new TextView(activity);
        adView.setText("Ad");
        adView.setGravity(Gravity.CENTER);
        adView.setBackgroundColor(Color.LTGRAY);
        adView.setTextColor(Color.BLACK);
        adView.setHeight((int) (80 * activity.getResources().getDisplayMetrics().density));
        container.addView(adView);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        if (adView != null) container.removeView(adView);
        adView = null;
    }
}
