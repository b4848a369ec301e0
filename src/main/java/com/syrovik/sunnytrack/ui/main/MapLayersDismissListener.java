package com.syrovik.sunnytrack.ui.main;

import android.content.DialogInterface;

/**
 * Drops the parent's reference once its sheet closes, so the next click does not dismiss it again;
 * a newer sheet keeps its reference.
 */
class MapLayersDismissListener implements DialogInterface.OnDismissListener{
    final MapLayersClickListener parent;
    MapLayersDismissListener(MapLayersClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (parent.layersSheet == dialog) parent.layersSheet = null;
    }
}
