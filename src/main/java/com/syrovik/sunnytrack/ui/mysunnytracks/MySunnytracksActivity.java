/*
 * Shows the saved places (SolarDay entries) as a list and lets the user add, open or delete them.
 * The list is stored as one JSON string in the default SharedPreferences under "PREF_MY_PLACES";
 * it is read once in onCreate and rewritten in full after each add or delete. Adapter row 0 is a
 * header for the current map view, which comes from the launching intent's camera position, map
 * mode and shadow objects. An optional reverse-geocoding lookup may later fill in the header's
 * address and an empty name field in the add dialog. Tapping a saved row returns it as JSON and
 * closes the screen.
 */
package com.syrovik.sunnytrack.ui.mysunnytracks;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.colorpicker.ColorPickerPalette;
import com.android.colorpicker.ColorPickerSwatch;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.geocoding.ReverseGeocodeTask;
import com.syrovik.sunnytrack.model.MapPoint;
import com.syrovik.sunnytrack.model.SolarDay;
import com.syrovik.sunnytrack.util.LocationUtils;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class MySunnytracksActivity extends AppCompatActivity {
    /**
     * In-memory list of saved places in stored order; onCreate replaces null with an empty list,
     * and new entries go in at index 0.
     */
    private List<SolarDay> places;
    private PlaceAdapter placesAdapter;
    /**
     * Static palette rebuilt in every onCreate; showAddPlaceDialog reads it, so it must be filled
     * before the dialog opens.
     */
    private static int[] presetColors;
    /**
     * Colour for the next new place; reset to presetColors[1] each time the add dialog opens and
     * changed by palette taps.
     */
    private int selectedColor;
    private RecyclerView recyclerView;
    /**
     * Sub-label of the header row, captured when row 0 is bound, so a later geocoding result can
     * update it in place.
     */
    private TextView addressView;
    /**
     * Name field of the open add dialog; null when no dialog is showing, because the dismiss
     * listener clears it.
     */
    private EditText nameInput;
    /**
     * Map camera state from the intent; a new place copies its target, zoom, bearing and tilt.
     */
    private CameraPosition cameraPosition;
    private boolean sunPositionMode;
    /**
     * Shadow objects from the intent; stored with a new place only in shadow simulation mode.
     */
    private ArrayList<MapPoint> shadowObjects;

    /**
     * Uses view type 0 for the header at position 0 and type 1 for saved places, so adapter
     * position p shows places.get(p - 1).
     */
    class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {

        private PlaceAdapter() {
        }

        class ItemContextMenuListener implements View.OnCreateContextMenuListener {
            final PlaceViewHolder holder;

            class DeleteClickListener implements MenuItem.OnMenuItemClickListener {
                final ItemContextMenuListener listener;

                DeleteClickListener(ItemContextMenuListener itemContextMenuListener) {
                    this.listener = itemContextMenuListener;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Converts the adapter position to a list index, e.g. the row at position 3
                    // deletes places[2].
                    MySunnytracksActivity.this.deletePlace(this.listener.holder.getAdapterPosition() - 1);
                    return true;
                }
            }

            ItemContextMenuListener(PlaceViewHolder placeViewHolder) {
                this.holder = placeViewHolder;
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The menu holds one item, "delete", which removes the row this listener was built
                // for.
                menu.add(MySunnytracksActivity.this.getResources().getString(R.string.delete)).setOnMenuItemClickListener(new DeleteClickListener(this));
            }
        }

        class PlaceViewHolder extends RecyclerView.ViewHolder {
            ImageView colorIcon;
            TextView labelView;
            Chip modeChip;
            TextView subLabelView;
            TextView subSubLabelView;

            /**
             * Only type 1 rows have a colour icon; in a header holder colorIcon stays null, so
             * header binding must not touch it.
             */
            PlaceViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == 1) {
                    this.colorIcon = (ImageView) itemView.findViewById(R.id.ivItemColor);
                }
                this.labelView = (TextView) itemView.findViewById(R.id.tvItemLabel);
                this.subLabelView = (TextView) itemView.findViewById(R.id.tvItemSubLabel);
                this.subSubLabelView = (TextView) itemView.findViewById(R.id.tvItemSubSubLabel);
                this.modeChip = (Chip) itemView.findViewById(R.id.chMapMode);
            }
        }

        @Override
        public void onBindViewHolder(PlaceViewHolder holder, int position) {
            // Chip styling starts as sun-position values; each value switches to its
            // shadow-simulation counterpart when that mode applies.
            int objectCount;
            int iconRes = R.drawable.ic_chip_sun_position;
            int iconTintRes = R.color.colorPrimary;
            int backgroundRes = R.color.colorPrimary_alpha12p;
            // A type 0 holder skips this block and reaches the header binding below the return.
            if (holder.getItemViewType() != 0) {
                if (holder.getItemViewType() == 1) {
                    // Row 0 is the "add current place" header, so saved places are shifted by one
                    final SolarDay place = MySunnytracksActivity.this.places.get(holder.getAdapterPosition() - 1);
                    ImageViewCompat.setImageTintList(holder.colorIcon, ColorStateList.valueOf(place.getColor()));
                    holder.labelView.setText(place.getName());
                    // The address line is hidden when it is missing or only repeats the name; the
                    // name then gets two lines instead of one.
                    if (place.getAddress() == null || place.getName().equals(place.getAddress())) {
                        holder.subLabelView.setVisibility(View.GONE);
                        holder.labelView.setMaxLines(2);
                    } else {
                        holder.subLabelView.setVisibility(View.VISIBLE);
                        holder.subLabelView.setText(place.getAddress());
                        holder.labelView.setMaxLines(1);
                    }
                    // Notes that are null or only whitespace hide the third line.
                    if (place.getNotes() == null || place.getNotes().trim().isEmpty()) {
                        holder.subSubLabelView.setVisibility(View.GONE);
                    } else {
                        holder.subSubLabelView.setVisibility(View.VISIBLE);
                        holder.subSubLabelView.setText(place.getNotes());
                    }
                    if (!place.isSunPositionMode()) {
                        iconRes = R.drawable.ic_chip_shadow_sim;
                    }
                    holder.modeChip.setChipIconResource(iconRes);
                    if (!place.isSunPositionMode()) {
                        iconTintRes = R.color.shadow_sim;
                    }
                    holder.modeChip.setChipIconTintResource(iconTintRes);
                    if (!place.isSunPositionMode()) {
                        backgroundRes = R.color.shadow_sim_alpha12p;
                    }
                    holder.modeChip.setChipBackgroundColorResource(backgroundRes);
                    // A null shadow object list counts as zero, so the plural string gets a
                    // quantity, e.g. 3 objects gives the "3 objects" form.
                    objectCount = place.getShadowObjects() == null ? 0 : place.getShadowObjects().size();
                    holder.modeChip.setText(place.isSunPositionMode() ? MySunnytracksActivity.this.getString(R.string.sun_position) : MySunnytracksActivity.this.getResources().getQuantityString(R.plurals.nr_shadow_sim_objects, objectCount, objectCount));
                    // The click listener is set again on every bind and captures this row's place,
                    // so recycled views open the right entry.
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MySunnytracksActivity.this.returnPlaceResult(place);
                        }
                    });
                    // A new context-menu listener is attached on every bind; at menu time it reads
                    // the holder's current position.
                    holder.itemView.setOnCreateContextMenuListener(new ItemContextMenuListener(holder));
                }
                return;
            }
            // The header shows the current map view, using the activity's mode and shadow objects
            // instead of a saved place.
            MySunnytracksActivity.this.addressView = holder.subLabelView;
            MySunnytracksActivity.this.updateAddressVisibility(holder.subLabelView);
            if (!MySunnytracksActivity.this.sunPositionMode) {
                iconRes = R.drawable.ic_chip_shadow_sim;
            }
            holder.modeChip.setChipIconResource(iconRes);
            if (!MySunnytracksActivity.this.sunPositionMode) {
                iconTintRes = R.color.shadow_sim;
            }
            holder.modeChip.setChipIconTintResource(iconTintRes);
            if (!MySunnytracksActivity.this.sunPositionMode) {
                backgroundRes = R.color.shadow_sim_alpha12p;
            }
            holder.modeChip.setChipBackgroundColorResource(backgroundRes);
            objectCount = MySunnytracksActivity.this.shadowObjects == null ? 0 : MySunnytracksActivity.this.shadowObjects.size();
            holder.modeChip.setText(MySunnytracksActivity.this.sunPositionMode ? MySunnytracksActivity.this.getString(R.string.sun_position) : MySunnytracksActivity.this.getResources().getQuantityString(R.plurals.nr_shadow_sim_objects, objectCount, objectCount));
            // Tapping the header opens the add dialog for the current view.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MySunnytracksActivity.this.showAddPlaceDialog();
                }
            });
        }

        @Override
        public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header and place rows are inflated from different layouts, chosen by view type.
            return new PlaceViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.my_sunnytracks_list_add_current : R.layout.my_sunnytracks_list_item, parent, false), viewType);
        }

        @Override
        public int getItemCount() {
            // One extra row for the header, so an empty list still shows a single row.
            return MySunnytracksActivity.this.places.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }
    }
    private SharedPreferences preferences;
    private String currentPlaceName;

    /**
     * index is a position in places, not an adapter position; the change is saved right away.
     */
    final void deletePlace(int index) {
        this.places.remove(index);
        this.placesAdapter.notifyDataSetChanged();
        savePlaces();
    }

    /**
     * Returns null when nothing has been stored yet, so callers need a fallback; it uses only its
     * parameters, so it needs no activity instance.
     */
    public static List<SolarDay> loadSolarDays(Gson gson, SharedPreferences preferences) {
        String storedJson = preferences.getString("PREF_MY_PLACES", null);
        if (storedJson != null) {
            return gson.fromJson(storedJson, new TypeToken<List<SolarDay>>() {}.getType());
        }
        return null;
    }

    /**
     * Serialises the whole list and overwrites the stored value; apply() writes in the background
     * without blocking the UI.
     */
    private void savePlaces() {
        if (this.places != null) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString("PREF_MY_PLACES", new Gson().toJson(this.places));
            editor.apply();
        }
    }

    /**
     * The name field starts with the resolved place name when one is known; otherwise a later
     * geocoding result can fill it while it is still empty.
     */
    private void showAddPlaceDialog() {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.mysunnytracks_add);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_mysunnytracks_add, (ViewGroup) findViewById(R.id.layout_root));
        final EditText nameInput = (EditText) dialogView.findViewById(R.id.etName);
        this.nameInput = nameInput;
        String placeName = this.currentPlaceName;
        if (placeName != null) {
            nameInput.setText(placeName);
        }
        final EditText notesInput = (EditText) dialogView.findViewById(R.id.etNotes);
        final ColorPickerPalette palette = (ColorPickerPalette) dialogView.findViewById(R.id.cppCategoryColor);
        // Each tap redraws the palette with the chosen colour marked and records it as
        // selectedColor.
        palette.init(presetColors.length, presetColors.length, new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                palette.drawPalette(MySunnytracksActivity.presetColors, color);
                MySunnytracksActivity.this.selectedColor = color;
            }
        });
        // Selects the second preset colour by default and stores it in selectedColor.
        palette.drawPalette(presetColors, this.selectedColor = presetColors[1]);
        dialogBuilder.setView(dialogView).setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A blank or whitespace-only name is replaced by the placeholder string for new
                // places.
                String name = nameInput.getText().toString().trim();
                String newPlaceName = name.isEmpty() ? MySunnytracksActivity.this.getResources().getString(R.string.empty_replace_new_place) : name;
                List<SolarDay> placeList = MySunnytracksActivity.this.places;
                // The address is the current place name, which may be null; shadow objects are
                // stored as null in sun position mode.
                SolarDay solarDay = new SolarDay(MySunnytracksActivity.this.cameraPosition.target, MySunnytracksActivity.this.cameraPosition.zoom, MySunnytracksActivity.this.cameraPosition.bearing, MySunnytracksActivity.this.cameraPosition.tilt, newPlaceName, MySunnytracksActivity.this.currentPlaceName, MySunnytracksActivity.this.selectedColor, notesInput.getText().toString().trim(), MySunnytracksActivity.this.sunPositionMode ? null : MySunnytracksActivity.this.shadowObjects);
                // Inserting at index 0 puts the newest place at adapter position 1, directly under
                // the header.
                placeList.add(0, solarDay);
                MySunnytracksActivity.this.placesAdapter.notifyDataSetChanged();
                MySunnytracksActivity.this.savePlaces();
            }
        }).setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field reference stops updateCurrentAddress from writing into a
                // dialog that is already closed.
                MySunnytracksActivity.this.nameInput = null;
            }
        });
        dialogBuilder.show();
    }

    /**
     * A null place is ignored; otherwise the place is serialised with Gson into the result intent,
     * and the screen finishes with RESULT_OK.
     */
    private void returnPlaceResult(final SolarDay place) {
        if (place != null) {
            // The result is delivered 200 ms after the click.
            this.recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("EXTRA_RESULT_MAP_OPEN_ENTRY", new Gson().toJson(place));
                    MySunnytracksActivity.this.setResult(RESULT_OK, returnIntent);
                    MySunnytracksActivity.this.finish();
                }
            }, 200L);
        }
    }

    /**
     * Called with the geocoding result and ignored once the activity is finishing or destroyed;
     * isDestroyed is only checked on API 17 and above.
     */
    private void updateCurrentAddress(String address) {
        if (!isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed())) {
            this.currentPlaceName = address;
            if (!(this.recyclerView == null || this.addressView == null)) {
                updateAddressVisibility(this.addressView);
            }
            // Only an empty name field is filled, so text the user has already typed is kept.
            if (this.nameInput != null) {
                Editable name = this.nameInput.getText();
                if (name != null && name.toString().isEmpty()) {
                    this.nameInput.setText(this.currentPlaceName);
                }
            }
        }
    }

    // Shows the resolved place name; the view is hidden only while it has no text at all
    private void updateAddressVisibility(TextView view) {
        String placeName = this.currentPlaceName;
        int visibility;
        if (placeName != null && !placeName.isEmpty()) {
            view.setText(this.currentPlaceName);
            // 0 is View.VISIBLE.
            visibility = 0;
        } else {
            // With no name to show, a view that already has text keeps it and stays as it is.
            if (view.getText() != null && !view.getText().toString().isEmpty()) {
                return;
            }
            // 8 is View.GONE.
            visibility = 8;
        }
        view.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sunnytracks);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Nine colours at hues 0, 30, 60, 90, 180, 210, 240, 270 and 300 degrees, all with the
        // same saturation and value arguments.
        presetColors = new int[]{Color.HSVToColor(new float[]{0.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{30.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{60.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{90.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{180.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{210.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{240.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{270.0f, 100.0f, 100.0f}), Color.HSVToColor(new float[]{300.0f, 100.0f, 100.0f})};
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Null means no stored list, which is replaced by an empty list.
        this.places = loadSolarDays(new Gson(), this.preferences);
        if (this.places == null) {
            this.places = new ArrayList<>();
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.rvMySunnytracks);
        HorizontalDividerItemDecoration.Builder horizontalDividerBuilder = new HorizontalDividerItemDecoration.Builder(this);
        horizontalDividerBuilder.drawable(R.drawable.list_divider);
        horizontalDividerBuilder.marginProvider(new HorizontalDividerItemDecoration.MarginProvider() {
            @Override
            public int dividerRightMargin(int position, RecyclerView parent) {
                return MySunnytracksActivity.this.getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
            }

            @Override
            public int dividerLeftMargin(int position, RecyclerView parent) {
                // Row 0's divider gets a left margin as wide as the list, so the divider under the
                // header has no visible length; other rows are inset.
                return position == 0 ? parent.getWidth() : MySunnytracksActivity.this.getResources().getDimensionPixelSize(R.dimen.list_divider_left_inset72);
            }
        });
        horizontalDividerBuilder.sizeResId(R.dimen.list_divider_size);
        this.recyclerView.addItemDecoration(horizontalDividerBuilder.build());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.placesAdapter = new PlaceAdapter();
        this.recyclerView.setAdapter(this.placesAdapter);
        this.cameraPosition = (CameraPosition) getIntent().getParcelableExtra("EXTRA_MAP_CAM_POS");
        // A missing mode extra defaults to sun position mode.
        this.sunPositionMode = getIntent().getBooleanExtra("EXTRA_MAP_MODE_SUN_POS", true);
        this.shadowObjects = getIntent().getParcelableArrayListExtra("EXTRA_MAP_SHADOW_OBJECTS");
        this.currentPlaceName = getIntent().getStringExtra("EXTRA_ADD_CURR_PLACE_REQ_NAME");
        // The caller can open the add dialog as soon as the screen appears; it is built before the
        // geocoding lookup starts.
        if (getIntent().getBooleanExtra("EXTRA_OPEN_ADD_DIALOG", false)) {
            showAddPlaceDialog();
        }
        // The address is looked up only when no name was passed and a camera target exists; a null
        // address becomes a null name.
        if (this.currentPlaceName == null && this.cameraPosition != null) {
            new ReverseGeocodeTask(this, new ReverseGeocodeTask.AddressCallback() {
                @Override
                public void onAddressResolved(Address address) {
                    String addressString = address != null ? LocationUtils.addressToString(address) : null;
                    MySunnytracksActivity.this.updateCurrentAddress(addressString);
                }
            }).execute(this.cameraPosition.target);
        }
        // The extra is an index into places: it must be at least 0 and below places.size(). One is
        // added for the header, e.g. entry 1 of 2 scrolls to position 2.
        int scrollToEntry = getIntent().getIntExtra("EXTRA_SCROLL_TO_ENTRY", -1);
        if (scrollToEntry >= 0 && scrollToEntry < this.placesAdapter.getItemCount() - 1) {
            this.recyclerView.smoothScrollToPosition(scrollToEntry + 1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
