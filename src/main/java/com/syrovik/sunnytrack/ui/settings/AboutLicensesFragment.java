package com.syrovik.sunnytrack.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.sunnytrack.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment shows information about open-source libraries used in this app.
 */
public class AboutLicensesFragment extends Fragment {

    /**
     * Holds the rows shown by LicensesAdapter, which reads this list directly rather than a copy.
     */
    private final List<LibraryEntry> libraries = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();

        // Set title of ActionBar / AppBar
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.open_source_licenses));
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed so the layout params resolve, but with attachToRoot false
        // because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_open_source_licenses, container, false);

        // Note: the order of elements in these two arrays must be the same!
        final RecyclerView recyclerView = rootView.findViewById(R.id.rvLibraries);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        final RecyclerView.Adapter adapter = new LicensesAdapter();
        recyclerView.setAdapter(adapter);
        String[] titles = getResources().getStringArray(R.array.library_titles);
        String[] licenses = getResources().getStringArray(R.array.library_licenses);

        // Rows stop at the shorter array, so extras in the longer one are dropped; 10 titles with
        // 9 licenses give 9 rows. A view made again for the same fragment starts from no rows.
        libraries.clear();
        for (int i = 0; i < titles.length && i < licenses.length; i++) {
            libraries.add(new LibraryEntry(titles[i], licenses[i]));
        }
        // The list is filled after the adapter is attached, so the adapter is called here once the
        // rows exist.
        adapter.notifyDataSetChanged();

        return rootView;
    }

    // --------------------------------------------------------------------------------------------
    // - LICENSE ADAPTER CLASS
    // --------------------------------------------------------------------------------------------

    private class LicensesAdapter extends RecyclerView.Adapter<LicensesAdapter.LibraryViewHolder> {

        /**
         * Called by RecyclerView to display the data at the specified position.
         */
        @Override
        public void onBindViewHolder(LibraryViewHolder holder, int position) {
            // Position indexes the list directly; it stays in range because getItemCount() returns
            // libraries.size().
            LibraryEntry entry = libraries.get(position);
            holder.titleView.setText(entry.title);
            holder.licenseView.setText(entry.license);
        }

        /**
         * Called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an item.
         */
        @Override
        public LibraryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView adds item views to itself.
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.listitem_open_source_libraries, viewGroup, false);

            return new LibraryViewHolder(itemView);
        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         */
        @Override
        public int getItemCount() {
            return libraries.size();
        }

        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
        // LIBRARY VIEWHOLDER CLASS
        // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

        class LibraryViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView licenseView;

            LibraryViewHolder(View itemView) {
                super(itemView);
                // Both IDs must exist in listitem_open_source_libraries, or the fields are null
                // when bound.
                titleView = itemView.findViewById(R.id.tvLibraryTitle);
                licenseView = itemView.findViewById(R.id.tvLibraryLicense);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // - LICENCE ENTRY CLASS
    // --------------------------------------------------------------------------------------------

    private static class LibraryEntry {
        String title;
        String license;

        LibraryEntry(String title, String license) {
            this.title = title;
            this.license = license;
        }
    }
}
