package com.syrovik.sunnytrack.ui.main;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.sunnytrack.R;

import java.util.Locale;

/**
 * This is the adapter used to populate the RecyclerView that serves as the navigation drawer.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * The base number of rows in the drawer list view. Used in
     * {@link DrawerAdapter#getItemCount()} (incremented by 1 for languages not supported).
     */
    private static final int NUM_ROWS = 12;
    /**
     * The RecyclerView used for the SunnyTrack navigation drawer list.
     */
    private final RecyclerView recyclerView;
    /**
     * The adapter position of the currently selected drawer item.
     * <p>
     * The initial value is {@code 1}, the sun position item.
     */
    private int selectedPosition = 1;
    /**
     * The listener notified of selection changes and navigation requests.
     */
    private DrawerListener listener;
    /**
     * The Context used for resolving resources such as colors and themes.
     */
    private final Context context;


    /**
     * Creates the adapter.
     *
     * @param rv      The RecyclerView this adapter is attached to
     * @param context The Context for resolving resources
     */
    DrawerAdapter(RecyclerView rv, Context context) {

        super();
        // The RecyclerView is kept so items can be refreshed by position without a full rebind.
        recyclerView = rv;
        this.context = context;
    }


    /**
     * Tries to find the root View for the item at the given position in the view holder
     * attached to this adapter's RecyclerView.
     *
     * @param position The position in the view holder attached to this adapter's RecyclerView
     *                 to search for the item's root View
     * @return The root View for the item at the given position, or null if the ViewHolder is
     * null
     */
    private View getItemView(int position) {

        // This yields null for positions that are not currently laid out, such as rows scrolled
        // off screen; those rows get their state in onBindViewHolder when they are bound again.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return null;
        }
        return holder.itemView;
    }


    /**
     * Checks if an adapter position is selected.
     *
     * @param position The position to check for selection
     * @return {@code true} if the position is currently selected, {@code false} otherwise
     */
    private boolean isSelected(int position) {

        return (selectedPosition == position);
    }


    /**
     * Check if the user's language setting is not in the list of currently supported languages.
     * Determines whether to show an additional menu option for translation.
     *
     * @return {@code true} if the language of the Locale returned by
     * {@code Locale.getDefault().getLanguage()} is not currently supported.
     */
    private boolean isLanguageUnsupported() {

        final String language = Locale.getDefault().getLanguage();
        // Only the language part of the locale is compared, so regional variants of these nine
        // languages count as supported. Any other language adds the translate row at position 12.
        return (!("en".equals(language) || "de".equals(language) || "es".equals(language) ||
                "fr".equals(language) || "it".equals(language) || "ru".equals(language) ||
                "pt".equals(language) || "pl".equals(language) || "ja".equals(language)));
    }


    /**
     * Notifies the listener that the selected position changed.
     */
    private void notifySelectionChanged() {

        // This requires setListener to have been called before a selectable item is clicked.
        listener.onSelectionChanged(selectedPosition);
    }


    /**
     * Refreshes the state of the item at some adapter position.
     *
     * @param position The position to refresh
     */
    private void refreshItem(int position) {

        // A position that is not visible gives a null view, which updateItemState skips.
        updateItemState(getItemView(position), position);
    }


    /**
     * Assigns the activated state (setActivated) to the item at some adapter position using the
     * given root View for that position.
     *
     * @param itemView The root View for the adapter item at the given position
     * @param position The adapter position to modify
     */
    private void updateItemState(View itemView, int position) {

        if (itemView != null) {
            // Every bound item is set explicitly to activated or not activated, because a recycled
            // view keeps the activated state of its previous position.
            applyActivation(itemView, isSelected(position));
        }
    }


    /**
     * Applies activation state to drawer items.
     *
     * @param itemView The root View for the item to update
     * @param activate {@code true} to enable or {@code false} to disable activation mode
     */
    private void applyActivation(View itemView, boolean activate) {

        itemView.setActivated(activate);
    }


    /**
     * Assigns a tinted drawable resource to a view.
     *
     * @param drawableId The resource id of the drawable. If this is {@code null}, the drawable
     *                   is cleared on the given View
     * @param v          The target ImageView
     */
    private void applyIcon(Integer drawableId, ImageView v) {

        Drawable newDrawable = null;
        if (drawableId != null) {
            // The resource is loaded into the view first so that getDrawable() returns it for
            // wrapping and tinting.
            v.setImageResource(drawableId);
            newDrawable = DrawableCompat.wrap(v.getDrawable());
            int color = ResourcesCompat.getColor(context.getResources(), R.color.drawer_item_icon,
                    context.getTheme());
            DrawableCompat.setTint(newDrawable, color);
            // SRC_IN keeps the icon's alpha shape and replaces its colors with the tint, so every
            // drawer icon shows in the same color.
            DrawableCompat.setTintMode(newDrawable, PorterDuff.Mode.SRC_IN);
        }
        // With a null id this clears any icon left on a recycled view.
        v.setImageDrawable(newDrawable);

        // Add or remove the view depending on whether a valid drawableId was provided.
        v.setVisibility((drawableId == null) ? View.GONE : View.VISIBLE);
    }


    /**
     * Binds the icon, label and activated state of the drawer item at the given position.
     *
     * @param holder   The ViewHolder to bind
     * @param position The adapter position of the item
     */
    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        // Don't do anything if the ViewType is anything except a drawer item (ViewType 1)
        if (holder.getItemViewType() != 1) {
            // The header row (position 0) and the subdivider row (position 6) have no icon or
            // label to bind.
            return;
        }

        Integer icon = null;
        Integer textId = null;

        // These cases must stay in step with getItemViewType and the click handler, where 1 and 4
        // are the selectable rows. Row 12 exists only when the language is unsupported. A position
        // without a case leaves icon and textId null, which hides the icon and leaves the label
        // text unchanged.
        switch (position) {
            case 1:
                icon = R.drawable.ic_nav_item_sun_position;
                textId = R.string.sun_position;
                break;
            case 2:
                icon = R.drawable.ic_nav_item_sundataview;
                textId = R.string.sun_data_view;
                break;
            case 3:
                icon = R.drawable.ic_nav_item_ar3dview;
                textId = R.string.ar_3d_view;
                break;
            case 4:
                icon = R.drawable.ic_nav_item_shadow_sim;
                textId = R.string.shadow_sim;
                break;
            case 5:
                icon = R.drawable.ic_nav_item_my_sunnytracks;
                textId = R.string.my_sunnytracks;
                break;
            case 7:
                icon = R.drawable.ic_nav_item_settings;
                textId = R.string.settings;
                break;
            case 8:
                icon = R.drawable.ic_nav_item_help;
                textId = R.string.help;
                break;
            case 9:
                icon = R.drawable.ic_nav_item_rate;
                textId = R.string.rate;
                break;
            case 10:
                icon = R.drawable.ic_nav_item_recommend;
                textId = R.string.recommend;
                break;
            case 11:
                icon = R.drawable.ic_nav_item_feedback;
                textId = R.string.send_feedback;
                break;
            case 12:
                icon = R.drawable.ic_nav_item_translate;
                textId = R.string.translate;
                break;
        }

        // Adjust the visibility of icon views in the list
        applyIcon(icon, holder.iconView);
        // No row uses the right-side icon, so it is always cleared and hidden, including on
        // recycled views.
        applyIcon(null, holder.rightIconView);

        // For actual views, update the text
        if (textId != null) {
            // The cast selects the setText(int) overload, which treats the value as a string
            // resource id.
            holder.labelView.setText((int) textId);
        }

        // The activated state is set on every bind, because a recycled holder may still carry
        // another position's state.
        updateItemState(holder.itemView, position);
    }


    /**
     * Creates the different ViewHolder types used for the drawer list.
     *
     * @param parent   The parent ViewGroup
     * @param viewType The view type to inflate
     * @return DrawerViewHolder The ViewHolder object for this viewType
     */
    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutId;
        // Any type not listed here, including 1, falls back to the standard item layout.
        switch (viewType) {
            case 0:
                layoutId = R.layout.drawer_divider;
                break;
            case 2:
                layoutId = R.layout.drawer_header;
                break;
            case 3:
                layoutId = R.layout.drawer_subdivider;
                break;
            default:
                layoutId = R.layout.drawer_item;
        }

        // Use the above layout id to inflate the new View instance and create a ViewHolder for
        // this viewType.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // viewType is passed on so that only standard item holders look up their child views and
        // get a click listener.
        return new DrawerViewHolder(v, viewType);
    }


    /**
     * Assigns the listener notified of selection changes and navigation requests.
     *
     * @param listener The listener handling selection and navigation of the drawer items
     */
    void setDrawerListener(DrawerListener listener) {

        this.listener = listener;
    }


    /**
     * Sets the currently-selected position and refreshes the activated state of the previous
     * and the new position.
     *
     * @param position The adapter position that needs selection
     */
    void setSelectedItem(int position) {

        // Only update the saved position and refresh the previous item if the previous and
        // new position are different.
        if (selectedPosition != position) {
            // Remember the previous position so it can be unselected.
            int lastPosition = selectedPosition;
            // selectedPosition changes before the old row is refreshed, so isSelected now reports
            // that row as unselected and it gets deactivated. Unlike a click, this path does not
            // notify the listener.
            selectedPosition = position;
            refreshItem(lastPosition);
        }
        // Always refresh the selected position.
        refreshItem(selectedPosition);
    }


    /**
     * Gets the total number of rows in the drawer list.
     *
     * @return int The total number of rows. This can vary based on whether the locale is
     * supported.
     */
    @Override
    public int getItemCount() {

        // For unsupported languages, increase the list count by 1 (for showing the translate
        // item).
        return NUM_ROWS + ((isLanguageUnsupported()) ? 1 : 0);
    }


    /**
     * Gets the view type for the row in the list at the given position.
     *
     * @return int The view type for the row in the list at the given position
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and position 6 is the subdivider. Every other position,
        // including the optional row 12, is a standard item.
        switch (position) {
            case 0:
                return 2;
            case 6:
                return 3;
            default:
                return 1;
        }
    }


    /**
     * The ViewHolder class for the drawer list. Stores the views of drawer items and registers
     * onClick listeners for them. The different ViewTypes are:
     * 0 - divider row
     * 2 - header row (position 0)
     * 3 - subdivider row (position 6)
     * 1 - a standard row used for the items in the drawer list
     * <p>
     * Each ViewType uses its own layout (see onCreateViewHolder() above).
     */
    class DrawerViewHolder extends RecyclerView.ViewHolder {

        /**
         * The icon view used for each drawer item.
         */
        ImageView iconView;
        /**
         * The item label view used for each drawer item.
         */
        TextView labelView;
        /**
         * The optional icon view used for the right side of some drawer list items.
         */
        ImageView rightIconView;
        /**
         * The optional text view used for the right side of some drawer list items.
         */
        TextView rightTextView;


        /**
         * The constructor assigns onClick handlers to manage the drawer item selections and
         * navigation actions.
         *
         * @param itemView The view returned for this adapter position during
         *                 {@code onCreateViewHolder}
         * @param viewType The ViewType passed to the constructor (to ignore the different
         *                 layout override rows)
         */
        DrawerViewHolder(View itemView, int viewType) {

            super(itemView);
            // Only update the private property variables if this is a standard drawer list item.
            if (viewType == 1) {
                // Find the view IDs used to display each item in the list.
                iconView = itemView.findViewById(R.id.ivItemIcon);
                labelView = itemView.findViewById(R.id.tvItemLabel);
                rightIconView = itemView.findViewById(R.id.ivItemIconRight);
                rightTextView = itemView.findViewById(R.id.tvItemTextRight);

                // Only standard items are clickable; header and subdivider rows get no listener.
                // If the holder has no adapter position at click time, getAdapterPosition returns
                // NO_POSITION, which goes to the else branch and is passed to onNavigate.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Get the drawer position for the clicked view
                        int pos = getAdapterPosition();
                        // Positions 1 and 4 are selectable; all other items request navigation.
                        if (pos == 1 || pos == 4) {
                            // Only update the selected state if the current selection changed.
                            if (pos != selectedPosition) {
                                // Remember the previous position so it can be unselected.
                                int lastPosition = selectedPosition;
                                // The state changes before refreshing, so the previous row is
                                // deactivated by position. The clicked view v is activated
                                // directly, without looking up its holder.
                                selectedPosition = pos;
                                // Refresh the item state for both previous/new positions to
                                // update their selection state.
                                refreshItem(lastPosition);
                                updateItemState(v, selectedPosition);
                            }
                            // Always notify the listener whenever one of these items is
                            // clicked/tapped.
                            notifySelectionChanged();
                        } else {
                            // Other items are passed on to the listener.
                            listener.onNavigate(pos);
                        }
                    }
                });
            }
        }
    }

    /**
     * Listener notified whenever the selected drawer position changes or the user taps on a
     * drawer item to navigate.
     */
    public interface DrawerListener {

        /**
         * Called when the currently-selected drawer position has changed.
         *
         * @param position The selected adapter position
         */
        void onSelectionChanged(int position);

        /**
         * Called when a drawer item that is not selectable was clicked.
         *
         * @param position The adapter position of the clicked item
         */
        void onNavigate(int position);
    }
}
