/*
 * Option listener in the map-layers sheet that selects satellite imagery and marks only the
 * satellite entry as activated.
 */
package com.syrovik.sunnytrack.ui.main;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;

class SatelliteMapTypeClickListener implements View.OnClickListener{
    final MapLayersClickListener parent;
    final LinearLayout normalLayout, satelliteLayout, terrainLayout;

    SatelliteMapTypeClickListener(MapLayersClickListener parent, LinearLayout normalLayout, LinearLayout satelliteLayout, LinearLayout terrainLayout) {
        this.parent = parent;
        this.normalLayout = normalLayout;
        this.satelliteLayout = satelliteLayout;
        this.terrainLayout = terrainLayout;
    }

    @Override
    public void onClick(View v) {
        // setMapType() sends this code to its default branch, which gives hybrid when the
        // satellite-labels preference is on.
        parent.activity.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        normalLayout.setActivated(false);
        satelliteLayout.setActivated(true);
        terrainLayout.setActivated(false);
    }
}
