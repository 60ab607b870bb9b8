/* Stand-in for a Mobile Ads banner view (the ad service is not rebuilt): a plain box marked "Ad". */
package ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

public class BannerAd {
    private final TextView view;

    public BannerAd(Activity activity, String adUnitId, AdSize adSize) {
        view = new TextView(activity);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.BLACK);
        view.setHeight((int) (adSize.getHeight() * activity.getResources().getDisplayMetrics().density));
    }

    public View getView() {
        return view;
    }

    public void load() {
        view.setText("Ad");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
