/*
 * Shows the saved scan history as a list read from a CodeStore, lets the user narrow it with type
 * chips, and runs bulk actions from a floating action menu. onAttach stores the host activity and
 * resets the filter mask and multi-view flag. onCreateView then wires the chips and the menu,
 * loads every record and hides chips whose category has no records. Changes made elsewhere arrive
 * through refreshItem, onItemUpdated and reloadAll, which return early when there is no view and
 * otherwise patch the list and recount the chips. Item clicks, deletions and menu actions are
 * passed to the host, cast to MainActivity.
 */
package app.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.velterix.qrcode.ImageViewActivity;
import com.velterix.qrcode.MainActivity;
import com.velterix.qrcode.barcode.reader.scanner.R;
import com.velterix.qrcode.history.CustomRecyclerView;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adapter.HistoryAdapter;
import data.CodeStore;
import data.HistoryItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;

/**
 * Registers itself as the label-list listener in setupFab, so menu taps come back to
 * onRFACItemLabelClick and onRFACItemIconClick.
 */
public class HistoryFragment extends Fragment implements RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener<Integer> {

    /**
     * Host stored in onAttach. Its application context opens the CodeStore, and it is cast to
     * MainActivity wherever a result is passed on.
     */
    private Activity activity;
    /**
     * Bitmask of ItemType values that the chip listeners change one bit at a time. It is set to
     * ALL.value on every attach, and when it is zero applyFilter falls back to showing every
     * record.
     */
    private int filterMask;
    /**
     * Null until the first loadCategory and again after onDestroyView. The item helpers treat null
     * as a cue to reload the whole list instead of patching it.
     */
    private CustomRecyclerView recyclerView;
    /**
     * Toggled by menu action 3 and cleared when the page is hidden or the image view opens.
     * setMultiView pushes it to the list and the host snackbar.
     */
    private boolean multiViewMode;

    /**
     * Built in setupFab; both menu click handlers do nothing while it is still null.
     */
    private RapidFloatingActionHelper rapidMenu;
    /**
     * Shown or hidden by the scroll listener installed in loadCategory; that listener skips the
     * work while this is null.
     */
    private RapidFloatingActionButton fab;

    public HistoryFragment() {
    }

    /**
     * Inserts one record at index into the list already shown, then sets the empty message from
     * the adapter's new count. If there is no list yet, it reloads every stored record instead of
     * inserting.
     */
    private void addItem(View root, int index, HistoryItem item) {

        if (recyclerView == null) {
            loadCategory(root, HistoryItem.ItemType.ALL);
            return;
        }

        recyclerView.addItem(index, item);

        HistoryAdapter adapter =
                (HistoryAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            boolean isEmpty = (adapter.getItemCount() == 0);
            updateEmptyView(root, isEmpty);
        }

    }

    /**
     * Applies the mode to the list and mirrors it in the host's snackbar. With no list, neither
     * one is touched, so the flag and the screen can differ until the next call.
     */
    private void setMultiView(boolean multiViewMode) {
        if (recyclerView == null) {
            return;
        }

        recyclerView.setMultiViewMode(multiViewMode);

        if (activity != null) {
            ((MainActivity) activity).setMultiViewSnackbar(multiViewMode);
        }
    }


    /**
     * Removes the row at index and re-checks emptiness, so deleting the last row brings the
     * message back. With no list yet, it reloads everything instead.
     */
    private void removeItem(View root, int index) {

        if (recyclerView == null) {
            loadCategory(root, HistoryItem.ItemType.ALL);
            return;
        }

        recyclerView.removeItem(index);

        HistoryAdapter adapter =
                (HistoryAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            boolean isEmpty = (adapter.getItemCount() == 0);
            updateEmptyView(root, isEmpty);
        }
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * Rebuilds the list from every stored record. A record is kept when its type's bits overlap
     * filter, or when filter has the LIKE bit and the record is starred. Example: with filter =
     * URL.value | LIKE.value, a starred TEXT record and an unstarred URL record both stay, and an
     * unstarred TEXT record is dropped.
     */
    private void applyFilter(View root, int filter) {
        if (recyclerView == null || filter == 0) {
            loadCategory(root, HistoryItem.ItemType.ALL);
            return;
        }

        // The store is read again on every call, so the result comes from saved data rather than
        // from what the list currently holds.
        CodeStore db = new CodeStore(activity.getApplicationContext());
        List<HistoryItem> all = db.getAll();

        List<HistoryItem> filteredItems = new ArrayList<>();

        for (int i = 0; i < all.size(); i++) {
            HistoryItem item = all.get(i);

            if ((item.type.value & filter) > 0 || ((HistoryItem.ItemType.LIKE.value & filter) > 0 && item.starred == true)) {
                filteredItems.add(item);
            }
        }

        recyclerView.setItems(activity, filteredItems);

        HistoryAdapter adapter =
                (HistoryAdapter) recyclerView.getAdapter();

        if (adapter != null) {

            // The listener is attached after setItems, so it sits on whatever adapter the list
            // holds once the new items are in place.
            adapter.setListener(new HistoryAdapter.HistoryItemListener() {
                @Override
                public void onItemClicked(int position, HistoryItem item) {
                    if (activity != null) {
                        ((MainActivity) activity).openResultForItem(position, item);
                    }
                }

                @Override
                public void onItemDeleted(int position, HistoryItem item) {

                    if (activity != null) {
                        ((MainActivity) activity).handleDeleteResult(position, item);
                    }
                }
            });

            boolean isEmpty = (adapter.getItemCount() == 0);
            updateEmptyView(root, isEmpty);
        }

        // Re-applying the stored mode after replacing the items keeps the user's multi-view choice
        // across filter changes.
        recyclerView.invalidate();

        setMultiView(multiViewMode);
    }

    /**
     * Despite the parameter name, true means the list is empty and shows the message. False hides
     * it with INVISIBLE, so it still takes up its layout space.
     */
    private void updateEmptyView(View root, boolean isVisible) {
        TextView tv = root.findViewById(R.id.tv_message);
        tv.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the floating menu: five entries, or four below Lollipop. Each entry's wrapper is a
     * running index, and the order of entries is the order of the position cases in both click
     * handlers.
     */
    private void setupFab(View root) {
        RapidFloatingActionContentLabelList builder = new RapidFloatingActionContentLabelList(activity);
        builder.setOnRapidFloatingActionContentLabelListListener(this);
        List<RFACLabelItem<Integer>> items = new ArrayList<>();
        // Incremented after each use, so the entries get wrappers 0, 1, 2, 3 and, where present,
        // 4.
        int actionId = 0;

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.backup))
                .setResId(R.drawable.ic_round_cloud_upload_24px)
                .setIconNormalColor(0xff283593)
                .setIconPressedColor(0xff1a237e)
                .setWrapper(actionId++));

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.history_import))
                .setResId(R.drawable.ic_round_cloud_download_24px)
                .setIconNormalColor(0xff056f00)
                .setIconPressedColor(0xff0d5302)
                .setWrapper(actionId++));

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.delete_all))
                .setResId(R.drawable.ic_round_delete_24px)
                .setIconNormalColor(0xffd84315)
                .setIconPressedColor(0xffbf360c)
                .setWrapper(actionId++));

        items.add(new RFACLabelItem<Integer>()
                .setLabel(getString(R.string.multi_barcode_view_mode))
                .setResId(R.drawable.ic_code_white_24dp)
                .setIconNormalColor(0xffffa500)
                .setIconPressedColor(0xffffa500)
                .setWrapper(actionId++));

        // The file dump entry is added only on Lollipop and later, so case 4 in the click handlers
        // can only be reached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new RFACLabelItem<Integer>()
                    .setLabel(getString(R.string.history_filedump))
                    .setResId(R.drawable.ic_chevron_down_circle_outline_white_24dp)
                    .setIconNormalColor(0xffffbf00)
                    .setIconPressedColor(0xffffbf00)
                    .setWrapper(actionId++));
        }

        builder.setItems(items);

        RapidFloatingActionLayout rfaLayout = root.findViewById(R.id.layout_main_rfal);
        fab = root.findViewById(R.id.rfab_menu);

        // The helper joins the layout, the button and the label list. The click handlers call
        // toggleContent on it to collapse the menu.
        rapidMenu = new RapidFloatingActionHelper(activity, rfaLayout, fab, builder)
                .build();
    }

    /**
     * Every chip follows one pattern: when checked it ORs its type's bit into filterMask, when
     * unchecked it ANDs with the complement, then it re-runs applyFilter. Example: with the mask
     * at m, checking URL gives m | URL.value and unchecking gives m & ~URL.value, so the other
     * chips' bits stay as they were.
     */
    private void setupFilterChips(final View root) {

        Chip chip = root.findViewById(R.id.chip_url);

        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.URL.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.URL.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_email);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.EMAIL.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.EMAIL.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_sms);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.SMS.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.SMS.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_event);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.CALENDAR.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.CALENDAR.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_tel);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.TEL.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.TEL.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_address);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.ADDRESS.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.ADDRESS.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_wifi);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.WIFI.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.WIFI.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_geo);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.GEO.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.GEO.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_text);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.TEXT.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.TEXT.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_product);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.PRODUCT.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.PRODUCT.value);
                }

                applyFilter(root, filterMask);
            }
        });

        chip = root.findViewById(R.id.chip_okusuri);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.OKUSURI.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.OKUSURI.value);
                }

                applyFilter(root, filterMask);
            }
        });

        // In applyFilter this bit also selects starred records of any type, not only records whose
        // type is LIKE.
        chip = root.findViewById(R.id.chip_like);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Chip chip = (Chip) v;

                if (chip.isChecked()) {
                    filterMask = filterMask | HistoryItem.ItemType.LIKE.value;
                } else {
                    filterMask = filterMask & (~HistoryItem.ItemType.LIKE.value);
                }

                applyFilter(root, filterMask);
            }
        });
    }


    /**
     * Finds the list on first use and replaces its scroll listener. It then fills the list with
     * every stored record, or only those whose type equals category exactly (no bitmask test,
     * unlike applyFilter). Finally it attaches click and delete forwarding and updates the empty
     * message. Every shown caller passes ALL.
     */
    private void loadCategory(View root, HistoryItem.ItemType category) {
        if (recyclerView == null) {
            recyclerView = root.findViewById(R.id.recycler_view);
        }

        //FABの表示・隠し
        recyclerView.clearOnScrollListeners();
        // The call just above removed the old listeners, so each reload leaves exactly one in
        // place instead of stacking another.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (fab == null) {
                    return;
                }

                // Any upward scroll shows the button, while a downward scroll hides it only when a
                // single event moves more than 20 px. Example: dy = -3 shows it, dy = 15 leaves it
                // unchanged, dy = 25 hides it.
                if (dy < 0) {
                    fab.setVisibility(View.VISIBLE);
                } else if (dy > 20) {
                    fab.setVisibility(View.INVISIBLE);
                }
            }


        });

        CodeStore db = new CodeStore(activity.getApplicationContext());
        List<HistoryItem> all = db.getAll();

        if (category == HistoryItem.ItemType.ALL) {
            recyclerView.setItems(activity, all);
        } else {

            List<HistoryItem> filteredItems = new ArrayList<>();

            for (int i = 0; i < all.size(); i++) {
                // Compares with == on the enum, so a record matches only its own single type.
                if (all.get(i).type == category) {
                    filteredItems.add(all.get(i));
                }
            }
            recyclerView.setItems(activity, filteredItems);
        }

        HistoryAdapter adapter =
                (HistoryAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setListener(new HistoryAdapter.HistoryItemListener() {
                @Override
                public void onItemClicked(int position, HistoryItem item) {
                    if (activity != null) {
                        ((MainActivity) activity).openResultForItem(position, item);
                    }
                }

                @Override
                public void onItemDeleted(int position, HistoryItem item) {

                    if (activity != null) {
                        ((MainActivity) activity).handleDeleteResult(position, item);
                    }
                }


            });
        }

        if (adapter != null) {
            boolean isEmpty = (adapter.getItemCount() == 0);
            updateEmptyView(root, isEmpty);
        }

        recyclerView.invalidate();
    }

    /**
     * Shows each chip only when the list reports at least one record of that chip's type. The
     * counts come from the list through getItemPerCategoryCount, not from the store.
     */
    private void updateChipCounts(View root) {

        if (recyclerView == null) {
            return;
        }

        Map<HistoryItem.ItemType, Integer> map = recyclerView.getItemPerCategoryCount();

        // Without a count map, every chip is hidden, including LIKE.
        if (map == null) {

            Chip chip = root.findViewById(R.id.chip_url);

            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_email);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_sms);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_event);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_tel);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_address);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_wifi);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_geo);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_text);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_product);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_okusuri);
            chip.setVisibility(View.GONE);

            chip = root.findViewById(R.id.chip_like);
            chip.setVisibility(View.GONE);

        } else {

            Chip chip = root.findViewById(R.id.chip_url);
            chip.setVisibility(map.get(HistoryItem.ItemType.URL) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_email);
            chip.setVisibility(map.get(HistoryItem.ItemType.EMAIL) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_sms);
            chip.setVisibility(map.get(HistoryItem.ItemType.SMS) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_event);
            chip.setVisibility(map.get(HistoryItem.ItemType.CALENDAR) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_tel);
            chip.setVisibility(map.get(HistoryItem.ItemType.TEL) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_address);
            chip.setVisibility(map.get(HistoryItem.ItemType.ADDRESS) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_wifi);
            chip.setVisibility(map.get(HistoryItem.ItemType.WIFI) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_geo);
            chip.setVisibility(map.get(HistoryItem.ItemType.GEO) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_text);
            chip.setVisibility(map.get(HistoryItem.ItemType.TEXT) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_product);
            chip.setVisibility(map.get(HistoryItem.ItemType.PRODUCT) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_okusuri);
            chip.setVisibility(map.get(HistoryItem.ItemType.OKUSURI) > 0 ? View.VISIBLE : View.GONE);

            chip = root.findViewById(R.id.chip_like);
            // The LIKE chip is keyed to the map's LIKE entry, just like the type chips.
            chip.setVisibility(map.get(HistoryItem.ItemType.LIKE) > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the row at index in place. The empty check runs before the replacement, so it reads
     * the count the list had before this update.
     */
    private void updateItem(View root, int index, HistoryItem item) {
        if (recyclerView == null) {
            loadCategory(root, HistoryItem.ItemType.ALL);
            return;
        }

        HistoryAdapter adapter =
                (HistoryAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            boolean isEmpty = (adapter.getItemCount() == 0);
            updateEmptyView(root, isEmpty);
        }

        recyclerView.updateItem(index, item);
    }

    /**
     * Releases the list and drops the reference. When a new view is created, loadCategory looks it
     * up again, and until then the item helpers reload instead of patching.
     */
    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            recyclerView.release();
        }

        recyclerView = null;

        super.onDestroyView();
    }

    /**
     * When the page is no longer visible, the multi-view snackbar is cleared, and multi-view is
     * switched off if it was on.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {
            if (activity != null) {

                ((MainActivity) activity).setMultiViewSnackbar(false);

                // The snackbar is cleared on every hide; the list mode is only changed when
                // multi-view was on. Nothing happens at all without an attached activity.
                if (multiViewMode == true) {
                    multiViewMode = false;
                    setMultiView(false);
                }
            }
        }

    }

    /**
     * Turns multi-view off and starts ImageViewActivity with the adapter's current items under
     * "EXTRA_DATA_LIST". It then applies the cleared mode, and the flag is reset even when there
     * is no list or adapter to launch with.
     */
    public void openImageView() {
        multiViewMode = false;

        if (recyclerView != null) {
            HistoryAdapter adapter =
                    (HistoryAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                ArrayList<HistoryItem> items = adapter.getItems();

                Intent intent = new Intent(activity, ImageViewActivity.class);
                intent.putExtra("EXTRA_DATA_LIST", items);
                startActivity(intent);
            }
        }

        setMultiView(multiViewMode);
    }

    /**
     * Either removes the row at position or replaces it with item, depending on isDeleted, and
     * then recounts the chips. It does nothing if the view has not been created yet or has already
     * been destroyed.
     */
    public void refreshItem(int position, HistoryItem item, boolean isDeleted) {

        View root = getView();

        if (root == null) {
            return;
        }


        if (isDeleted == true) {
            removeItem(root, position);
        } else {
            updateItem(root, position, item);
        }

        updateChipCounts(root);
    }

    /**
     * Reloads every stored record with no filter and recounts the chips. The chip check states and
     * filterMask are left as they are.
     */
    public void reloadAll() {
        View root = getView();

        if (root == null) {
            return;
        }

        loadCategory(root, HistoryItem.ItemType.ALL);
        updateChipCounts(root);
    }

    /**
     * The menu collapses before the action runs. Positions follow the order of entries built in
     * setupFab.
     */
    @Override
    public void onRFACItemLabelClick(int position, RFACLabelItem<Integer> rfaItem) {
        if (rapidMenu == null) {
            return;
        }
        rapidMenu.toggleContent();

        switch (position) {
            case 0: //バックアップ
                if (activity != null) {
                    ((MainActivity) activity).confirmBackup();
                }
                break;
            case 1: //インポート
                if (activity != null) {
                    ((MainActivity) activity).confirmHistoryImport();
                }
                break;
            case 2: //全て削除
                // Delete-all uses the same host call as a single-item delete, passing -1 and null
                // in place of a real position and item.
                if (activity != null) {
                    ((MainActivity) activity).handleDeleteResult(-1, null);
                }
                break;
            case 3: //マルチビューモード
                // Flips the flag and pushes it to the list and the snackbar right away.
                multiViewMode = !multiViewMode;
                setMultiView(multiViewMode);
                break;
            case 4: //ファイルにダンプ
                if (activity != null) {
                    ((MainActivity) activity).confirmFiledumpExport();
                }
                break;
        }
    }

    /**
     * Same dispatch as the label click, so tapping an entry's icon or its label has the same
     * effect.
     */
    @Override
    public void onRFACItemIconClick(int position, RFACLabelItem<Integer> item) {
        if (rapidMenu == null) {
            return;
        }
        rapidMenu.toggleContent();

        switch (position) {
            case 0: //バックアップ
                if (activity != null) {
                    ((MainActivity) activity).confirmBackup();
                }
                break;
            case 1: //インポート
                if (activity != null) {
                    ((MainActivity) activity).confirmHistoryImport();
                }
                break;
            case 2: //全て削除
                if (activity != null) {
                    ((MainActivity) activity).handleDeleteResult(-1, null);
                }
                break;
            case 3: //マルチビューモード
                multiViewMode = !multiViewMode;
                setMultiView(multiViewMode);
                break;
            case 4: //ファイルにダンプ
                if (activity != null) {
                    ((MainActivity) activity).confirmFiledumpExport();
                }
                break;
        }
    }

    /**
     * Inserts the record at position rather than replacing a row, then recounts the chips; it does
     * nothing when there is no view.
     */
    public void onItemUpdated(int position, HistoryItem item) {
        View root = getView();

        if (root == null) {
            return;
        }

        addItem(root, position, item);
        updateChipCounts(root);
    }


    /**
     * Runs before onCreateView, so the filter, the mode and the activity that setup depends on are
     * set before any view exists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        filterMask = HistoryItem.ItemType.ALL.value;
        multiViewMode = false;

        this.activity = activity;
    }

    /**
     * Order matters here. setupFab needs the activity from onAttach, and loadCategory sets
     * recyclerView, without which updateChipCounts would return without touching the chips.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_main_history, viewGroup, false);

        setupFilterChips(view);
        setupFab(view);

        loadCategory(view, HistoryItem.ItemType.ALL);
        updateChipCounts(view);

        return view;
    }
}
