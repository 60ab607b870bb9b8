/*
 * Feeds a pager of code images that seems endless, by reporting Integer.MAX_VALUE pages and
 * mapping each page onto an item. getBitmap makes each item's image lazily, caches it in an array
 * sized to the list at construction, and can lay a logo file from app storage over it. The item
 * list is shared with the caller, not copied.
 */
package adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.history.ScanUtils;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.HistoryItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Endless pages of code images: page n shows item n % size, its image above its text.
 */
public class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.PageHolder> {

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_thumbnail);
            text = view.findViewById(R.id.tv_name);
        }
    }

    private final Activity activity;
    private final ArrayList<HistoryItem> items;
    /**
     * One cached image per item index, sized once here, so the item list must not grow after
     * construction.
     */
    private final Bitmap[] bitmaps;

    public ImagePagerAdapter(Activity activity, ArrayList<HistoryItem> items) {
        this.activity = activity;
        this.items = items;
        this.bitmaps = new Bitmap[items.size()];
    }

    /**
     * The code image of item index, with the picked logo in its middle when that setting is on.
     */
    public Bitmap getBitmap(int index) {
        // A null result is cached as null, so a failed generation is tried again on the next call.
        if (bitmaps[index] == null) {
            HistoryItem item = items.get(index);
            Bitmap bitmap = ScanUtils.generateBarcodeBitmap(activity, item.content,
                    ScanUtils.parseBarcodeFormat(activity, item.format), 1.0f);
            if (bitmap != null && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_checkbox_insert_logo_image", false)) {
                // The logo comes from the app's private files. A missing file throws an
                // IOException that is logged, and the plain code image is kept, as it is when
                // decoding gives no bitmap.
                try (InputStream in = activity.openFileInput("generate_logo.png")) {
                    Bitmap logo = BitmapFactory.decodeStream(in);
                    if (logo != null) bitmap = ScanUtils.overlayBitmap(logo, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmaps[index] = bitmap;
        }
        return bitmaps[index];
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageHolder(LayoutInflater.from(activity).inflate(R.layout.image_page, parent, false));
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        // Wraps the page onto the list: with 3 items, page 7 shows item 1. The list must not be
        // empty, since the modulo would then divide by zero.
        int index = position % items.size();
        holder.image.setImageBitmap(getBitmap(index));
        holder.text.setText(items.get(index).content);
    }
}
