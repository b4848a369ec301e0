/*
 * Robolectric tests of the pro-upgrade promo screen: one steps the carousel's pager through its
 * six screenshots in a fixed order, the other clicks both buy buttons and checks that each starts
 * a VIEW intent for the app's store page.
 */
package com.syrovik.sunnytrack.ui.base.propromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.syrovik.sunnytrack.R;
import com.synnapps.carouselview.CarouselView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProUpgradePromoActivityTest {

    /** Drawables of the carousel's pages that exist right now. */
    private static List<Integer> pagesShown(ViewPager pager) {
        // A ViewPager keeps only pages near the current one as children, so this lists the
        // drawables built right now, not all six; callers therefore check with contains.
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each child is cast to ImageView; the shadow's created-from id is the resource the
            // drawable was loaded from, so it compares directly with R.drawable ids.
            shown.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return shown;
    }

    @Test
    public void opensOnTheFirstScreenshotAndPagesThroughAllSix() {
        ProUpgradePromoActivity activity = Robolectric.buildActivity(ProUpgradePromoActivity.class).setup().get();
        // Runs posted work so the carousel's pages exist before they are inspected.
        ShadowLooper.idleMainLooper();
        CarouselView carousel = activity.findViewById(R.id.cvCarouselView);
        // The pager is taken as the carousel's first child, so the test depends on that layout.
        ViewPager pager = (ViewPager) carousel.getChildAt(0);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(pagesShown(pager).contains(R.drawable.screenshot1));

        int[] expected = {R.drawable.screenshot1, R.drawable.screenshot2, R.drawable.screenshot5b,
                R.drawable.screenshot6, R.drawable.screenshot7, R.drawable.screenshot8};
        // Page 0 was checked above; each later page is jumped to without animation (false), then
        // the looper is idled so the adapter builds it.
        for (int page = 1; page < expected.length; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            assertTrue("page " + page, pagesShown(pager).contains(expected[page]));
        }
    }

    @Test
    public void eachButtonOpensTheStorePage() {
        ProUpgradePromoActivity activity = Robolectric.buildActivity(ProUpgradePromoActivity.class).setup().get();
        for (int button : new int[]{R.id.btGetPro1, R.id.btGetPro2}) {
            activity.findViewById(button).performClick();
            // Taking the next started intent consumes it, so each pass sees only the intent from
            // its own click.
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=com.syrovik.sunnytrack", store.getDataString());
        }
    }
}
