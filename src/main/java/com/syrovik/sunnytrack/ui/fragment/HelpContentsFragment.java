/*
 * Lists help article titles and reports the raw resource id of the tapped article to the hosting
 * activity. Two static arrays are kept in parallel: titleResIds[i] is the title shown for
 * articleResIds[i], and the constructor rejects arrays of different lengths. onAttach requires the
 * host to implement OnArticleSelectedListener and keeps it until onDetach. Each click flows from
 * the adapter's row listener through notifyArticleSelected to that host.
 */
package com.syrovik.sunnytrack.ui.fragment;

import android.content.Context;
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

import lib.divider.decoration.DividerBuilder;
import lib.divider.decoration.builder.ListDividerBuilder;

/**
 * Fragment displaying a list of Help Articles
 */

public class HelpContentsFragment extends Fragment {

    /**
     * Callback interface when an article in the list is selected.
     */
    public interface OnArticleSelectedListener {
        /**
         * pContentResId is an entry of articleResIds, a raw resource id, not the title string id.
         */
        void onArticleSelected(int pContentResId);
    }


    // Member variables

    private static final int[] titleResIds = new int[] {
            R.string.helpa_map_location,
            R.string.helpa_select_date_time,
            R.string.helpa_sun_pos_on_map,
            R.string.helpa_sun_data_view,
            R.string.helpa_ar_3d_view,
            R.string.helpa_shadow_sim,
            R.string.helpa_map_type,
            R.string.helpa_my_places,
            R.string.helpa_settings
    };
    /**
     * Must match titleResIds in order and length; for example position 2 shows the
     * helpa_sun_pos_on_map title and opens R.raw.helpa_sun_pos_on_map.
     */
    private static final int[] articleResIds = new int[] {
            R.raw.helpa_map_location,
            R.raw.helpa_select_date_time,
            R.raw.helpa_sun_pos_on_map,
            R.raw.helpa_sun_data_view,
            R.raw.helpa_ar_3d_view,
            R.raw.helpa_shadow_sim,
            R.raw.helpa_map_type,
            R.raw.helpa_my_places,
            R.raw.helpa_settings
    };

    /**
     * Assigned in onAttach and cleared in onDetach, so it references the host only while the
     * fragment is attached.
     */
    private OnArticleSelectedListener listener;


    //-------------------------------------------------------------------------------------------------


    /**
     * This constructor checks that the resource arrays are aligned so titles match article content.
     */
    public HelpContentsFragment() {
        // This runs on every construction, including when the framework recreates the fragment. A
        // length mismatch therefore fails immediately, not as an index error when a row is bound.
        if (articleResIds.length != titleResIds.length) {
            throw new AssertionError();
        }
    }


    //-------------------------------------------------------------------------------------------------
    // Listener callbacks
    //-------------------------------------------------------------------------------------------------


    private void notifyArticleSelected(int pContentResId) {
        // Between onDetach and the next onAttach the listener is null, and a click is silently
        // ignored.
        if (listener != null) {
            listener.onArticleSelected(pContentResId);
        }
    }


    //-------------------------------------------------------------------------------------------------


    public static HelpContentsFragment newInstance() {
        // No arguments are needed because the list content comes entirely from the static arrays.
        return new HelpContentsFragment();
    }


    //-------------------------------------------------------------------------------------------------


    /**
     * Unlink the listener from this fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the activity after detaching.
        listener = null;
    }


    //-------------------------------------------------------------------------------------------------
    // UI callbacks
    //-------------------------------------------------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        View view = pInflater.inflate(R.layout.fragment_help_contents, pContainer, false);

        Context context = getContext();
        // Without a context, the layout is returned with no adapter or divider.
        if (context == null) return view;

        RecyclerView recyclerView = view.findViewById(R.id.rvHelpArticles);

        // Add a divider to the recycler
        DividerBuilder.Builder<ListDividerBuilder> builder = new ListDividerBuilder(getContext());
        builder.setDrawableRes(R.drawable.list_divider);
        // The builder was created as a ListDividerBuilder, so this cast always succeeds.
        ListDividerBuilder dividerBuilder = (ListDividerBuilder) builder;
        dividerBuilder.setInsets(getResources().getDimensionPixelSize(R.dimen.list_divider_left_inset72), 0);
        dividerBuilder.setSizeRes(R.dimen.list_divider_size);
        recyclerView.addItemDecoration(dividerBuilder.build());
        // The layout manager receives the application context, not the activity context.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext()));
        // The item count never changes, so the RecyclerView's size does not depend on adapter
        // changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter reads the static arrays directly, so it needs no data passed in and no
        // change notifications.
        recyclerView.setAdapter(new ArticleTitleAdapter());

        return view;
    }


    //-------------------------------------------------------------------------------------------------
    // UI elements
    //-------------------------------------------------------------------------------------------------


    /**
     * Adapter to hold article titles and handle clicks on them
     */
    private class ArticleTitleAdapter extends RecyclerView.Adapter<ArticleTitleAdapter.TitleViewHolder> {

        @Override
        public int getItemCount() {
            // Equal to titleResIds.length, which the constructor checked.
            return articleResIds.length;
        }

        @Override
        public void onBindViewHolder(final TitleViewHolder pHolder, final int pPosition) {
            // getString needs an attached fragment; rows are only bound while the view from
            // onCreateView is alive.
            pHolder.titleView.setText(HelpContentsFragment.this.getString(titleResIds[pPosition]));
            // A new click listener is set on each bind. It captures pPosition, which stays correct
            // because the list never changes.
            pHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The raw id at the same index as the title is sent, which relies on the
                    // arrays staying aligned.
                    notifyArticleSelected(articleResIds[pPosition]);
                }
            });
        }

        @Override
        public TitleViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType) {
            View view = LayoutInflater.from(pParent.getContext())
                    .inflate(R.layout.listitem_help_article_title, pParent, false);
            return new TitleViewHolder(view);
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            TitleViewHolder(View view) {
                super(view);
                // The title TextView is looked up once per holder and reused each time the holder
                // is bound.
                titleView = view.findViewById(R.id.tvHelpArticleTitle);
            }

        }

    }


    //-------------------------------------------------------------------------------------------------
    // Activity lifecycle
    //-------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // A host that does not implement the listener makes attachment throw, so the fragment can
        // never be attached without a receiver.
        if (pContext instanceof OnArticleSelectedListener) {
            listener = (OnArticleSelectedListener)pContext;
        } else {
            throw new RuntimeException(pContext.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


}
