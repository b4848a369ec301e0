/*
 * Keeps a list of saved places as Gson JSON in the default shared preferences and shows it under
 * an add row at list position 0. The map camera position passed in the intent is geocoded in the
 * background. The resulting address fills the add row's subtitle and the default name of a new
 * place created at that position. Tapping a place returns it as JSON in the result and finishes;
 * its context menu deletes it. Every add or delete rewrites the whole list to preferences, and a
 * list position maps to a place by subtracting one.
 */
package com.syrovik.sunnytrack.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.track.lib.model.MyPlace;
import app.track.lib.util.AddressFormatter;

import com.android.colorpicker.ColorPickerPalette;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.view.SmallColoredCircleView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyPlacesActivity extends AppCompatActivity {

    /**
     * The nine palette colors, assigned in onCreate; index 1 is the default choice for new places.
     */
    private static int[] colorChoices;

    private List<MyPlace> places;
    private SharedPreferences prefs;
    /**
     * Map position handed over by the caller; when it is null, nothing is geocoded and the add
     * dialog doesn't open.
     */
    private CameraPosition cameraPosition;
    /**
     * Address of cameraPosition from GeocodeTask; stays null until the task delivers, and becomes
     * null again when the lookup fails.
     */
    private String currentAddress;
    private int selectedColor;

    private RecyclerView recyclerView;
    private PlacesAdapter adapter;
    private TextView addressView;

    /**
     * Returns null, not an empty list, when the preference key is absent; onCreate substitutes an
     * empty list.
     */
    public static List<MyPlace> loadPlaces(Gson gson, SharedPreferences prefs) {
        String json = prefs.getString("PREF_MY_PLACES", null);
        if (json != null)
            return gson.fromJson(json, new TypeToken<List<MyPlace>>() {
            }.getType());
        else
            return null;
    }

    /**
     * Resolves one camera position to an address off the main thread. It holds the activity only
     * weakly, so a pending lookup doesn't keep a closed activity alive, and checks the activity
     * again before delivering.
     */
    private static class GeocodeTask extends AsyncTask<CameraPosition, Void, String> {
        private WeakReference<MyPlacesActivity> activityRef;

        GeocodeTask(MyPlacesActivity context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(CameraPosition... csList) {
            MyPlacesActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return null;

            CameraPosition p = csList[0];
            // Asks for at most one result and formats only the first address. An IOException, an
            // empty list or a missing activity all yield null.
            Geocoder gc = new Geocoder(activity, Locale.getDefault());
            try {
                List<Address> adresses = gc.getFromLocation(
                    p.target.latitude,  p.target.longitude, 1);
                if (adresses != null && adresses.size()>0) {
                    return AddressFormatter.format(adresses.get(0));
                }

            } catch (IOException e) {
                e.printStackTrace();

                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MyPlacesActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            // A null result is still delivered and clears currentAddress; updateAddressView then
            // hides the subtitle only if it has no text.
            activity.setCurrentAddress(result);
        }
    }

    private void updateAddressView(TextView textView) {
        // A non-empty address is set and shown. A null or empty address hides the view only when
        // the view has no text; otherwise the view is left untouched.
        if (currentAddress != null && !currentAddress.isEmpty()) {
            textView.setText(currentAddress);
            textView.setVisibility(View.VISIBLE);

        } else if (textView.getText() == null || textView.getText().toString().isEmpty()) {
            // Existing text is kept as it is
            textView.setVisibility(View.GONE);
        }
    }

    private void returnPlaceResult(final MyPlace place) {
        if (place == null) return;

        // Delay returning result
        recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("EXTRA_RESULT_MAP_GO_TO_PLACE",
                            new Gson().toJson(place));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 200);
    }

    private void setCurrentAddress(String address) {
        // addressView exists only after the add row has been bound; if the address arrives
        // earlier, binding reads currentAddress itself.
        currentAddress = address;
        if (recyclerView != null && addressView != null)
            // In case value was set after class created
            updateAddressView(addressView);
    }

    final void deletePlace(int itemIndex) {
        // itemIndex is an index into places, already shifted by one from the adapter position; the
        // whole list is refreshed and written back.
        places.remove(itemIndex);
        adapter.notifyDataSetChanged();

        savePlaces();
    }

    /**
     * New places go to the top, at cameraPosition, with whatever address has arrived so far.
     * Without a camera position there is nothing to add, and no dialog opens.
     */
    private void showAddPlaceDialog() {
        if (cameraPosition == null) return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        builder.setTitle(R.string.myplaces_add);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_myplaces_add,
                (ViewGroup) findViewById(R.id.layout_root));

        final EditText nameEdit = dialogView.findViewById(R.id.etName);
        if (currentAddress != null) {
            // The geocoded address, if any, is offered as the default name.
            nameEdit.setText(currentAddress);
        }

        final EditText notesEdit = dialogView.findViewById(R.id.etNotes);

        final ColorPickerPalette palette = (ColorPickerPalette) dialogView.findViewById(R.id.cppCategoryColor);
        // Picking a color redraws the palette with that color marked and records it in
        // selectedColor, which the Add button reads.
        palette.init(colorChoices.length, colorChoices.length, new com.android.colorpicker.ColorPickerSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    palette.drawPalette(colorChoices, color);
                    selectedColor = color;
                }
        });
        // Every dialog starts at the second palette color, whatever was picked last time.
        selectedColor = colorChoices[1];
        palette.drawPalette(colorChoices, selectedColor);

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameEdit.getText().toString().trim();
                    // A blank name is replaced by a placeholder string, so a place is never saved
                    // without a name.
                    if (name.isEmpty()) name = getResources().getString(R.string.empty_replace_new_place);
                    // Index 0 is adapter position 1, right under the add row; the notes are
                    // trimmed like the name.
                    places.add(0, new MyPlace(
                            cameraPosition.target.latitude,
                            cameraPosition.target.longitude,
                            name,
                            currentAddress,
                            selectedColor,
                            notesEdit.getText().toString().trim()));

                    adapter.notifyDataSetChanged();
                    savePlaces();
                }
          });
          // Cancel does nothing beyond the dialog's own dismissal.
          builder.setNegativeButton(R.string.dialog_text_cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
          });

        builder.show();
    }

    private void savePlaces() {
        if (places == null) return;

        SharedPreferences.Editor prefsEditor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(places);
        prefsEditor.putString("PREF_MY_PLACES", json);

        // apply writes asynchronously. The whole list is serialized each time, so the stored JSON
        // mirrors places after every change.
        prefsEditor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_places);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Hues run 0, 30, 60, 90, then 180 to 300 in steps of 30, giving nine swatches in this
        // order.
        this.colorChoices = new int[] {
                Color.HSVToColor(new float[] {  0, 100, 100 } ),
                Color.HSVToColor(new float[] {  30, 100, 100 } ),
                Color.HSVToColor(new float[] {  60, 100, 100 } ),
                Color.HSVToColor(new float[] {  90, 100, 100 } ),
                Color.HSVToColor(new float[] {  180, 100, 100 } ),
                Color.HSVToColor(new float[] {  210, 100, 100 } ),
                Color.HSVToColor(new float[] {  240, 100, 100 } ),
                Color.HSVToColor(new float[] {  270, 100, 100 } ),
                Color.HSVToColor(new float[] {  300, 100, 100 } )
        };

        // Load my places
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        places = loadPlaces(new Gson(), prefs);
        // From here on places is never null, so the adapter and savePlaces use it directly.
        if (places == null) places = new ArrayList<>();

        // Setup list
        recyclerView = (RecyclerView) findViewById(R.id.rvMyPlaces);
        recyclerView.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(this)
                .drawable(R.drawable.list_divider)
                .marginProvider(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.MarginProvider() {
                             @Override
                             public int dividerRightMargin(int position, RecyclerView parent) {
                                 return 0;
                             }

                             @Override
                             public int dividerLeftMargin(int position, RecyclerView parent) {
                                 // The divider under the add row spans the full width; the
                                 // dividers below place rows are inset from the left by a
                                 // dimension resource.
                                 if (position == 0) return 0;
                                 return getResources().getDimensionPixelSize(R.dimen.list_divider_left_inset72);
                             }
                         }
                )
                .sizeResId(R.dimen.list_divider_size)
                .build());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter = new PlacesAdapter());

        // Get pass parameters
        cameraPosition = getIntent().getParcelableExtra("EXTRA_MAP_CAMERA_POS");
        // Geocoding starts only when the caller passed a camera position.
        if (cameraPosition != null)
            new GeocodeTask(this).execute(cameraPosition);

        // Scroll to the requested place; list position 0 is the add item
        int scrollPlaceIndex = getIntent().getIntExtra("EXTRA_SCROLL_TO_PLACE", -1);
        // Valid indexes run from 0 to places.size() - 1. Example: with 3 places the item count is
        // 4, index 2 passes and the list scrolls to position 3. A missing or out-of-range value is
        // ignored.
        if (scrollPlaceIndex >= 0 && scrollPlaceIndex < adapter.getItemCount() - 1)
            recyclerView.scrollToPosition(scrollPlaceIndex + 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.ViewHolder> {

        private PlacesAdapter() {}

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the add row at position 0 and type 1 every place row; the same numbers
            // select the layout, the holder's view lookups and the binding branch.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return places.size() + 1; // +1 is for the add button on top
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view and its viewholder.
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == 0 ? R.layout.my_places_list_add_current : R.layout.my_places_list_item, parent, false);
            return new ViewHolder(row, viewType);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    // The bound subtitle is kept so that a geocode result arriving later can
                    // update it through setCurrentAddress.
                    addressView = holder.subtitleView;
                    updateAddressView(holder.subtitleView);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showAddPlaceDialog();
                        }
                    });

                    break;
                case 1:
                    // The place is taken from the holder's current adapter position minus one,
                    // which skips the add row.
                    final MyPlace item = places.get(holder.getAdapterPosition() - 1);

                    holder.colorCircle.setColor(item.getColor());

                    holder.titleView.setText(item.getName());

                    // The subtitle is hidden when there is no address or when it equals the name,
                    // as when the name defaulted to the address; the title then gets two lines
                    // instead of one.
                    if ( item.getAddress() == null || item.getName().equals(item.getAddress()))
                    {
                        holder.subtitleView.setVisibility(View.GONE);
                        holder.titleView.setMaxLines(2);
                    } else {
                        holder.subtitleView.setVisibility(View.VISIBLE);
                        holder.subtitleView.setText(item.getAddress());
                        holder.titleView.setMaxLines(1);
                    }

                    // Notes made only of whitespace count as empty and hide the detail line.
                    if ( item.getNotes() == null || item.getNotes().trim().isEmpty())
                    {
                        holder.detailView.setVisibility(View.GONE);
                    } else {
                        holder.detailView.setVisibility(View.VISIBLE);
                        holder.detailView.setText(item.getNotes());
                    }

                    // Set click listeners
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click returns the place captured at bind time to the caller.
                            returnPlaceResult(item);
                        }
                    });

                    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                        @Override
                        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                            menu.add(getResources().getString(R.string.delete)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                                @Override
                                public boolean onMenuItemClick(MenuItem item) {

                                    // The position is read when the menu item is chosen, then
                                    // shifted by one to index places.
                                    deletePlace(holder.getAdapterPosition() - 1);

                                    return true;
                                }
                            });
                        }
                    });

                    break;
            }

        }

        /**
         * Holds the views of both row layouts; colorCircle is looked up only for place rows and
         * stays null for the add row.
         */
        class ViewHolder extends RecyclerView.ViewHolder  {

            TextView titleView;
            TextView subtitleView;
            TextView detailView;
            SmallColoredCircleView colorCircle;

            ViewHolder(View itemView, int viewType) {
                super(itemView);

                if (viewType == 1) {
                    colorCircle = (SmallColoredCircleView) itemView.findViewById(R.id.sccvItemColorCircle);
                }

                // These ids are looked up in both layouts, and findViewById returns null for any
                // id that a layout lacks.
                titleView = (TextView) itemView.findViewById(R.id.tvItemLabel);
                subtitleView = (TextView) itemView.findViewById(R.id.tvItemSubLabel);
                detailView = (TextView) itemView.findViewById(R.id.tvItemSubSubLabel);
            }
        }
    }

}
