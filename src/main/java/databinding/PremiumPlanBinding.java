/*
 * Inflates the premium_plan layout, whose root must be a LinearLayout. It looks up the banner,
 * price, subscription and support views once by id, so callers use the public fields instead of
 * findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velterix.qrcode.barcode.reader.scanner.R;

/**
 * View binding of layout premium_plan.
 */
public final class PremiumPlanBinding {
    private final LinearLayout rootView;
    public final FrameLayout bannerContainer;
    public final TextView inAppPriceView;
    public final TextView subsMonthView;
    public final TextView subsYearView;
    public final TextView supportView;

    private PremiumPlanBinding(LinearLayout rootView) {
        this.rootView = rootView;
        bannerContainer = rootView.findViewById(R.id.bannerContainer);
        inAppPriceView = rootView.findViewById(R.id.inAppPriceView);
        subsMonthView = rootView.findViewById(R.id.subsMonthView);
        subsYearView = rootView.findViewById(R.id.subsYearView);
        supportView = rootView.findViewById(R.id.supportView);
    }

    public static PremiumPlanBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's own layout parameters take effect only once a
        // caller adds it to a container.
        return new PremiumPlanBinding((LinearLayout) inflater.inflate(R.layout.premium_plan, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
