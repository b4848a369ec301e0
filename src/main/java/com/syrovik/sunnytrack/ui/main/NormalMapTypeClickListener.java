/*
 * Option listener in the map-layers sheet that switches the map to the normal type and marks only
 * the normal entry as activated.
 */
package com.syrovik.sunnytrack.ui.main;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;

class NormalMapTypeClickListener implements View.OnClickListener{
    final MapLayersClickListener parent;
    final LinearLayout normalLayout, satelliteLayout, terrainLayout;

    NormalMapTypeClickListener(MapLayersClickListener parent, LinearLayout normalLayout, LinearLayout satelliteLayout, LinearLayout terrainLayout) {
        this.parent = parent;
        this.normalLayout = normalLayout;
        this.satelliteLayout = satelliteLayout;
        this.terrainLayout = terrainLayout;
    }

    @Override
    public void onClick(View v) {
        // setMapType() also applies the night style in dark mode and sets a light status bar on
        // API 30 and later.
        parent.activity.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        normalLayout.setActivated(true);
        satelliteLayout.setActivated(false);
        terrainLayout.setActivated(false);
    }
}
