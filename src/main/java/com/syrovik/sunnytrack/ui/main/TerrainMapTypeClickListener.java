/*
 * Option listener in the map-layers sheet that switches the map to terrain and marks only the
 * terrain entry as activated.
 */
package com.syrovik.sunnytrack.ui.main;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;

class TerrainMapTypeClickListener implements View.OnClickListener{
    final MapLayersClickListener parent;
    final LinearLayout normalLayout, satelliteLayout, terrainLayout;

    TerrainMapTypeClickListener(MapLayersClickListener parent, LinearLayout normalLayout, LinearLayout satelliteLayout, LinearLayout terrainLayout) {
        this.parent = parent;
        this.normalLayout = normalLayout;
        this.satelliteLayout = satelliteLayout;
        this.terrainLayout = terrainLayout;
    }

    @Override
    public void onClick(View v) {
        // setMapType() clears any map style for terrain and sets a light status bar on API 30 and
        // later.
        parent.activity.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        normalLayout.setActivated(false);
        satelliteLayout.setActivated(false);
        terrainLayout.setActivated(true);
    }
}
