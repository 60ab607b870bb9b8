/*
 * Builds a plain list from the list_create_menu strings and hands the tapped position, unchanged,
 * to the host's openCreateCodeScreen.
 */
package app.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velterix.qrcode.MainActivity;
import com.velterix.qrcode.barcode.reader.scanner.R;

/**
 * The Create tab: the kinds of code, in MainActivity.openCreateCodeScreen's order.
 */
public class ArchiveFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.list_create_menu)));
        // The cast requires the fragment to be hosted by MainActivity; any other host fails with a
        // ClassCastException on the first tap.
        listView.setOnItemClickListener((parent, view, position, id) ->
                ((MainActivity) requireActivity()).openCreateCodeScreen(position));
        return listView;
    }
}
