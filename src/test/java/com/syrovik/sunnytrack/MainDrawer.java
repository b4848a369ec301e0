package com.syrovik.sunnytrack;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.sunnytrack.ui.main.MainActivity;

import org.robolectric.shadows.ShadowLooper;

/** The main screen's drawer, as a user taps it. */
public class MainDrawer {

    /** Opens the drawer, taps a row and finishes the drawer's closing slide by hand (Robolectric draws no frames). */
    public static void tap(MainActivity main, int row) {
        DrawerLayout drawer = main.findViewById(R.id.navigation_drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        RecyclerView menu = main.findViewById(R.id.rvDrawerMenu);
        menu.scrollToPosition(row);
        menu.measure(View.MeasureSpec.makeMeasureSpec(menu.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(menu.getHeight(), View.MeasureSpec.EXACTLY));
        menu.layout(menu.getLeft(), menu.getTop(), menu.getRight(), menu.getBottom());
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        drawer.closeDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
    }
}
