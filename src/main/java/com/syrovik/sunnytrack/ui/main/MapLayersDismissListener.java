package com.syrovik.sunnytrack.ui.main;

import android.content.DialogInterface;

/**
 * Drops the parent's reference once the sheet closes, so the next click does not dismiss it again.
 */
class MapLayersDismissListener implements DialogInterface.OnDismissListener{
    final MapLayersClickListener parent;
    MapLayersDismissListener(MapLayersClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        parent.layersSheet = null;
    }
}
