/*
 * Shows the history list as rows and turns taps into callbacks. The adapter keeps its own copy of
 * the given list, which CustomRecyclerView edits through getItems. A row click only reports the
 * item to the listener. The delete button removes the item from this list and from CodeStore
 * before it tells the listener, which can put it back.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.history.ScanUtils;
import com.velterix.qrcode.barcode.reader.scanner.R;
import data.CodeStore;
import data.HistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The history rows: type label and note, summary, date and a delete button.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    /**
     * Callbacks to the host; each gets the row's position at tap time and the item that was at
     * that position.
     */
    public interface HistoryItemListener {
        void onItemClicked(int position, HistoryItem item);

        void onItemDeleted(int position, HistoryItem item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name, summary, date;
        final View delete;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_name);
            summary = view.findViewById(R.id.tv_name_sub);
            date = view.findViewById(R.id.tv_date);
            delete = view.findViewById(R.id.ib_delete);
        }
    }

    private final Context context;
    /**
     * A private copy of the constructor's list; getItems hands out this live list, so changes made
     * through it must be followed by the matching notify call.
     */
    private final ArrayList<HistoryItem> items;
    private HistoryItemListener listener;

    public HistoryAdapter(Context context, List<HistoryItem> items) {
        this.context = context;
        this.items = new ArrayList<>(items);
    }

    public void setListener(HistoryItemListener listener) {
        this.listener = listener;
    }

    public ArrayList<HistoryItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.listview_history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        String label = context.getString(ScanUtils.getTypeLabelResId(item.type));
        // Shows the label alone when the note is null, empty or equal to the label; otherwise it
        // shows both, e.g. label "URL" and note "Work" give "URL - Work".
        holder.name.setText(item.note == null || item.note.isEmpty() || item.note.equals(label) ? label : label + " - " + item.note);
        holder.summary.setText(ScanUtils.getResultSummary(context, item));
        holder.date.setText(ScanUtils.formatDateTime(context, item.timestamp));
        holder.itemView.setOnClickListener(v -> {
            // Reads the position at click time, since the position seen at bind time goes stale
            // once rows above are removed; NO_POSITION means the row is leaving, and the tap is
            // ignored.
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onItemClicked(at, items.get(at));
        });
        // A deleted row leaves the list and the store at once; the listener may offer to undo it.
        holder.delete.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            if (at == RecyclerView.NO_POSITION) return;
            // The position later passed to onItemDeleted is where the item was, so reinserting at
            // that index (CustomRecyclerView.addItem) restores the row in place.
            HistoryItem deleted = items.remove(at);
            notifyItemRemoved(at);
            new CodeStore(context).delete(deleted);
            if (listener != null) listener.onItemDeleted(at, deleted);
        });
    }
}
