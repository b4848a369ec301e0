package com.syrovik.sunnytrack.ui.help;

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

/**
 * Help Contents is a scrollable list of help article titles. When one of them is selected, the main help
 * window displays the selected article.
 */
public class HelpContentsFragment extends Fragment {

    /** Raw resource ids for help article contents files for all help articles. */
    private static final int RAW_RES_IDS[] = new int[] {R.raw.helpa_map_location,
                                                        R.raw.helpa_select_date_time,
                                                        R.raw.helpa_sun_pos_on_map,
                                                        R.raw.helpa_sun_data_view,
                                                        R.raw.helpa_ar_3d_view,
                                                        R.raw.helpa_shadow_sim,
                                                        R.raw.helpa_map_type,
                                                        R.raw.helpa_my_sunnytracks,
                                                        R.raw.helpa_settings};

    /** String res ids for display texts of titles of help articles. Order matters: <i>TITLE_RES_IDS[i]</i>
        should coincide with <i>RAW_RES_IDS[i]</i> action. */
    private static final int TITLE_RES_IDS[] = new int[] { R.string.helpa_map_location,
                                                           R.string.helpa_select_date_time,
                                                           R.string.helpa_sun_pos_on_map,
                                                           R.string.helpa_sun_data_view,
                                                           R.string.helpa_ar_3d_view,
                                                           R.string.helpa_shadow_sim,
                                                           R.string.helpa_map_type,
                                                           R.string.helpa_my_sunnytracks,
                                                           R.string.helpa_settings};

    /**
     * Set from the host context in onAttach. notifyArticleSelected ignores clicks while it is
     * null.
     */
    private OnArticleSelectedListener    listener;

    //// Startup code

    /** Required public constructor. It also checks that the two arrays above have the same length. */
    public HelpContentsFragment() {
        // The check runs on every construction, including recreation by the framework. If the
        // arrays differ in length, the fragment cannot be created at all.
        if (RAW_RES_IDS.length != TITLE_RES_IDS.length) throw new java.lang.AssertionError();
    }

    /**
     * Factory method to create a new instance of this fragment.
     * @return A new instance of fragment HelpContentsFragment.
     */
    static HelpContentsFragment newInstance() {
        HelpContentsFragment vFragment = new HelpContentsFragment();
        return vFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnArticleSelectedListener, as HelpActivity does.
        if (context instanceof OnArticleSelectedListener) {
            listener = (OnArticleSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference means any later click is ignored.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vV = inflater.inflate(R.layout.fragment_help_contents, container, false);
        if (getContext() == null)  return vV;

        RecyclerView rvHelpArticles = vV.findViewById(R.id.rvHelpArticles);

        // Add article title separator lines: inset from left, vertical space between different articles.

        com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder vHorDecBld = new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(getContext());
        vHorDecBld.drawable(R.drawable.list_divider);
        vHorDecBld.margin(getResources().getDimensionPixelSize(R.dimen.list_divider_left_inset72), 0);
        vHorDecBld.sizeResId(R.dimen.list_divider_size);
        rvHelpArticles.addItemDecoration(vHorDecBld.build());

        rvHelpArticles.setLayoutManager(new LinearLayoutManager(getContext().getApplicationContext()));
        // A fixed size is valid because the item count is a constant array length.
        rvHelpArticles.setHasFixedSize(true);
        rvHelpArticles.setItemAnimator(new DefaultItemAnimator());
        rvHelpArticles.setAdapter(new HelpTitlesAdapter());

        return vV;
    }

    //// Private methods

    private void notifyArticleSelected(int pResId) {
        // A click that arrives while no listener is held is dropped silently.
        if (listener != null) listener.onArticleSelected(pResId);
    }

    //// Adapter: TitleViewHolder

    /**
     * Inner ViewHolder class which provides reference to the views for each data item. Data item is an article row.
     * Complex data items may need more than one view per item, and you provide access to all the views for a data item
     * in a view holder. The outer class's adapter takes the view from the RecyclerView.ViewHolder to populate the data
     * inside the view with the contents of the data set.
     */

    private class HelpTitlesAdapter extends RecyclerView.Adapter<HelpTitlesAdapter.TitleViewHolder> {

        class TitleViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;

            TitleViewHolder(View pItemView) {
                super(pItemView);

                titleView = pItemView.findViewById(R.id.tvHelpArticleTitle);
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from RAW_RES_IDS. The constructor guarantees TITLE_RES_IDS has the
            // same length, so every position is valid in both arrays.
            return RAW_RES_IDS.length;
        }

        // Create new views (invoked by the layout manager).

        @Override
        public TitleViewHolder onCreateViewHolder(ViewGroup pWhere, int pViewType) {
            LayoutInflater inflater = LayoutInflater.from(pWhere.getContext());

            View vItemView = inflater.inflate(R.layout.listitem_help_article_title, pWhere, false);

            TitleViewHolder thisTitleView = new TitleViewHolder(vItemView);

            return thisTitleView;
        }

        // Replace the contents of a view (invoked by the layout manager).

        @Override
        public void onBindViewHolder(TitleViewHolder holder, final int position) {
            // The same position indexes both arrays. Reordering only one of them makes a title
            // open the wrong article.
            holder.titleView.setText(getString(TITLE_RES_IDS[position]));    // Set the title text.

            // Capturing the bound position is enough, because the list never changes after it is
            // created.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int vRawResId = RAW_RES_IDS[position];
                    notifyArticleSelected(vRawResId);
                }
            });
        }
    }

    //// Nested types

    /**
     * Listener for selecting article in a parent Fragment or Activity. That listener is
     * implemented by {@link HelpActivity} that sets the selected article in the main help area.
     */
    public interface OnArticleSelectedListener {

        /** Called when a help article is selected.
         * @param pResId Resource id which relates to the article file (in Raw resources).
         */
        void onArticleSelected(int pResId);
    }
}
