package com.syrovik.sunnytrack.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.sunnytrack.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays library names with their license texts, read from the library_titles and
 * library_licenses string arrays and paired by index. onCreateView clears the licenses list,
 * attaches a LicenseAdapter, refills the list and then notifies the adapter. The adapter reads the
 * same licenses field, so the list and the adapter share that state. onResume sets the activity
 * title each time the fragment resumes.
 */
public class OpenSourceLicensesFragment extends Fragment {

    /**
     * This class is used to associate a library with its license in the data list.
     */
    private class License {

        /**
         * Library name, shown in tvLibraryTitle.
         */
        String title;
        /**
         * License text, shown in tvLibraryLicense.
         */
        String license;

        License(String pTitle, String pLicense) {
            title = pTitle;
            license = pLicense;
        }

    }


    // Member variables

    /**
     * Data list associating a library with its license
     */
    private List<License> licenses = new ArrayList<>();


    //-------------------------------------------------------------------------------------------------


    /**
     * Adapter to display library names and licenses in a RecyclerView
     */
    private class LicenseAdapter extends RecyclerView.Adapter<LicenseAdapter.LicenseViewHolder> {

        @Override
        public int getItemCount() {
            // Read live from the shared licenses list, so the count is only correct after
            // notifyDataSetChanged.
            return licenses.size();
        }

        @Override
        public void onBindViewHolder(final LicenseViewHolder holder, int position) {

            // position indexes the shared list, which is not changed again after onCreateView
            // fills it.
            final License license = licenses.get(position);
            holder.titleView.setText(license.title);
            holder.licenseView.setText(license.license);
        }

        @Override
        public LicenseAdapter.LicenseViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View view = LayoutInflater.from(pParent.getContext())
                    .inflate(R.layout.listitem_open_source_libraries, pParent, false);
            return new LicenseViewHolder(view);
        }

        class LicenseViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            TextView licenseView;

            LicenseViewHolder(View itemView) {
                super(itemView);

                // Both TextViews are looked up once per holder and reused on every bind.
                titleView = itemView.findViewById(R.id.tvLibraryTitle);
                licenseView = itemView.findViewById(R.id.tvLibraryLicense);
            }

        }
    }


    //-------------------------------------------------------------------------------------------------
    // UI callbacks
    //-------------------------------------------------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_open_source_licenses, container, false);

        // The layout manager uses the fragment's context, which may be null if the fragment is not
        // attached.
        RecyclerView recyclerView = view.findViewById(R.id.rvLibraries);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A recreated view of the same fragment starts again from an empty list.
        licenses.clear();
        // The adapter is set before the data is filled, which is why the notify call below is
        // needed.
        LicenseAdapter adapter = new LicenseAdapter();
        recyclerView.setAdapter(adapter);

        // Build data list from resource string arrays
        String[] titles = getResources().getStringArray(R.array.library_titles);
        String[] license = getResources().getStringArray(R.array.library_licenses);

        for (int i = 0; i < titles.length; i++) {
            // Pairs only up to the shorter array: for 5 titles and 4 licenses the loop breaks at i
            // = 4, giving 4 rows. Extra licenses are ignored because the loop is bounded by
            // titles.
            if (i >= license.length) break;
            licenses.add(new License(titles[i], license[i]));
        }
        // Without this call the adapter would keep the count it reported when it was attached to
        // the RecyclerView.
        adapter.notifyDataSetChanged();

        return view;
    }


    /**
     * Sets the activity title.
     */
    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // Setting the title on every resume restores it after another screen has changed it.
            activity.setTitle(getString(R.string.open_source_licenses));
        }
    }


}
