/*
 * Hosts the history rows in a vertical list and edits them through the adapter's live item list,
 * calling the matching notify method after each change. Only addItem touches CodeStore; removeItem
 * and updateItem change the shown rows alone. setItems replaces the adapter and release clears it,
 * so the edit methods need setItems to have run first.
 */
package com.velterix.qrcode.history;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.HistoryAdapter;
import data.CodeStore;
import data.HistoryItem;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The history list, backed by a HistoryAdapter.
 */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    private HistoryAdapter adapter() {
        return (HistoryAdapter) getAdapter();
    }

    public void setItems(Activity activity, List<HistoryItem> items) {
        setAdapter(new HistoryAdapter(activity, items));
    }

    /** Puts an item back at index, in the list and in the store. */
    public void addItem(int index, HistoryItem item) {
        // save inserts a new row and writes a fresh id into the item, because toValues stores no
        // id, so a row put back after a delete gets a new id.
        new CodeStore(getContext()).save(item);
        adapter().getItems().add(index, item);
        adapter().notifyItemInserted(index);
    }

    public void removeItem(int index) {
        adapter().getItems().remove(index);
        adapter().notifyItemRemoved(index);
    }

    public void updateItem(int index, HistoryItem item) {
        adapter().getItems().set(index, item);
        adapter().notifyItemChanged(index);
    }

    /**
     * Multi view opens every listed row as an image (HistoryFragment.openImageView); the rows
     * stay as they are.
     */
    public void setMultiViewMode(boolean multiViewMode) {
    }

    /** The number of rows of each type; LIKE counts the starred rows. */
    public Map<HistoryItem.ItemType, Integer> getItemPerCategoryCount() {
        // Returns null before setItems or after release.
        if (adapter() == null) return null;
        Map<HistoryItem.ItemType, Integer> counts = new EnumMap<>(HistoryItem.ItemType.class);
        for (HistoryItem.ItemType type : HistoryItem.ItemType.values()) counts.put(type, 0);
        for (HistoryItem item : adapter().getItems()) {
            // Each row adds one to its own type and, if starred, one to LIKE as well: a starred
            // URL row and a plain TEXT row give URL 1, TEXT 1, LIKE 1 and 0 for the rest.
            counts.put(item.type, counts.get(item.type) + 1);
            if (item.starred) counts.put(HistoryItem.ItemType.LIKE, counts.get(HistoryItem.ItemType.LIKE) + 1);
        }
        return counts;
    }

    public void release() {
        setAdapter(null);
    }
}
