/*
 * Opens a bottom sheet for choosing the map type and marks the current type, with hybrid shown as
 * satellite. Each option's listener calls activity.setMapType() and sets the activated states, and
 * MapLayersDismissListener drops the stored sheet once it closes.
 */
package com.syrovik.sunnytrack.ui.main;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.syrovik.sunnytrack.R;

/**
 * Opens the map-layers sheet. activity.map must already be set; MainActivity attaches this
 * listener only in onMapReady().
 */
class MapLayersClickListener implements View.OnClickListener{
    final MainActivity activity;
    /**
     * The sheet currently shown, or null. A new click first dismisses any sheet still showing, so
     * only one is open at a time.
     */
    com.google.android.material.bottomsheet.BottomSheetDialog layersSheet;

    MapLayersClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(layersSheet != null && layersSheet.isShowing()){
            layersSheet.dismiss();
        }

        final com.google.android.material.bottomsheet.BottomSheetDialog sheet = new com.google.android.material.bottomsheet.BottomSheetDialog(activity, R.style.MyBottomSheetDialog);
        layersSheet = sheet;
        final View layersView = View.inflate(activity, R.layout.dialog_view_map_layers, null);
        LinearLayout llMapTypeNormal, llMapTypeSatellite, llMapTypeTerrain;

        llMapTypeNormal = (LinearLayout)layersView.findViewById(R.id.llMapTypeNormal);
        llMapTypeSatellite = (LinearLayout)layersView.findViewById(R.id.llMapTypeSatellite);
        llMapTypeTerrain = (LinearLayout)layersView.findViewById(R.id.llMapTypeTerrain);

        // Hybrid and satellite share one option, so either type activates the satellite entry.
        switch(activity.map.getMapType()){
            case GoogleMap.MAP_TYPE_NORMAL: llMapTypeNormal.setActivated(true); break;
            case GoogleMap.MAP_TYPE_HYBRID:
            case GoogleMap.MAP_TYPE_SATELLITE: llMapTypeSatellite.setActivated(true); break;
            case GoogleMap.MAP_TYPE_TERRAIN: llMapTypeTerrain.setActivated(true); break;
        }

        llMapTypeNormal.setOnClickListener(new NormalMapTypeClickListener(this, llMapTypeNormal, llMapTypeSatellite, llMapTypeTerrain));
        llMapTypeSatellite.setOnClickListener(new SatelliteMapTypeClickListener(this, llMapTypeNormal, llMapTypeSatellite, llMapTypeTerrain));
        llMapTypeTerrain.setOnClickListener(new TerrainMapTypeClickListener(this, llMapTypeNormal, llMapTypeSatellite, llMapTypeTerrain));

        sheet.setContentView(layersView);

        // Once shown, the peek height is set to the content's full height so the whole sheet is
        // visible without dragging.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Expand bottom sheet
                sheet.getBehavior().setPeekHeight(layersView.getHeight(), true);
            }
        });
        sheet.setOnDismissListener(new MapLayersDismissListener(this));
        sheet.show();
    }
}
