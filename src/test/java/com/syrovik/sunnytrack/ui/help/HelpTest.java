/*
 * Robolectric tests of the help screen, reached from the main screen's drawer. openHelp launches
 * the screen. contents lays out the article list so its rows exist as child views. open taps a row
 * and returns the article's rendered text, and images collects that text's inline image sources.
 * The tests check the list titles, each article's text and images, Back from an article to the
 * list, the home button finishing the screen, and an open article surviving recreation. Each
 * helper looks up the fragment in help_fragment_container afresh, so it sees whichever fragment is
 * on top after the last step.
 */
package com.syrovik.sunnytrack.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovik.sunnytrack.MainDrawer;
import com.syrovik.sunnytrack.R;
import com.syrovik.sunnytrack.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * The list titles in row order, so TITLES[i] is both row i's text and the heading of the
     * article that open(help, i) shows; the tests require exactly these nine rows.
     */
    private static final String[] TITLES = {"Choosing a place on the map", "Selecting date and time",
            "The sun's position on the map", "Sun data", "AR 3D view", "Shadow simulation", "Map type",
            "My Sunnytracks", "Settings"};

    /** Starts the main screen, taps the drawer's Help row and opens what it started. */
    private static HelpActivity openHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the main screen posted while starting, so the drawer exists before it is
        // tapped.
        ShadowLooper.idleMainLooper();
        MainDrawer.tap(main, 8);
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent.getComponent() == null) {   // the location permission request at start
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the help screen is built from it here
        // and its posted work is run before use.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return help;
    }

    private static Fragment shown(HelpActivity help) {
        return help.getSupportFragmentManager().findFragmentById(R.id.help_fragment_container);
    }

    private static RecyclerView contents(HelpActivity help) {
        RecyclerView list = shown(help).getView().findViewById(R.id.rvHelpArticles);
        // Measures and lays out the list at 1000 by 10000 pixels: without a layout pass the
        // RecyclerView has no child views, and the tall height lets all nine rows be bound at once
        // so getChildAt(row) works for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    /** Taps an article title and returns the article's rendered text. */
    private static Spanned open(HelpActivity help, int row) {
        // contents() lays the list out again before each click, because after Back the list is a
        // freshly created view.
        contents(help).getChildAt(row).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(help) instanceof HelpArticleViewFragment);
        // The cast to Spanned holds only when the article view sets styled text; a plain String
        // would throw ClassCastException here.
        return (Spanned) ((TextView) shown(help).getView().findViewById(R.id.tvContent)).getText();
    }

    private static List<String> images(Spanned text) {
        List<String> sources = new ArrayList<>();
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class)) {
            // Each image must have resolved to a BitmapDrawable; its source name is the failure
            // message, so a broken mapping names the image.
            assertTrue(image.getSource(), image.getDrawable() instanceof BitmapDrawable);   // a mapped placeholder
            sources.add(image.getSource());
        }
        return sources;
    }

    @Test
    public void contentsOpenAnArticleWithItsImagesBackAndClose() {
        HelpActivity help = openHelp();
        RecyclerView list = contents(help);
        assertEquals(TITLES.length, list.getChildCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        // Row 2 is "The sun's position on the map", the article that must carry the three sun
        // overlay line images.
        Spanned article = open(help, 2);
        assertTrue(article.toString(), article.toString().startsWith("The sun's position on the map"));
        assertEquals(Arrays.asList("help_img_sunoverlay_line_sunrise", "help_img_sunoverlay_line_sun",
                "help_img_sunoverlay_line_sunset"), images(article));

        // Back from the article must return to the contents list and keep the activity running.
        help.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(help) instanceof HelpContentsFragment);
        assertFalse(help.isFinishing());

        open(help, 0);
        // clickMenuItem returns true only when the home item was handled, and handling it must
        // finish the screen.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));   // the close button
        assertTrue(help.isFinishing());
    }

    @Test
    public void rotatingKeepsTheOpenArticleOnTop() {
        // Builds a second help screen from the intent of the one openHelp started, because only an
        // ActivityController can recreate it.
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class, openHelp().getIntent()).setup();
        open(controller.get(), 3);
        // recreate destroys and rebuilds the activity as a rotation does, so the fragment back
        // stack must be restored: the article stays on top and Back still leads to the contents.
        HelpActivity rotated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(rotated) instanceof HelpArticleViewFragment);
        rotated.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(rotated) instanceof HelpContentsFragment);
    }

    @Test
    public void eachArticleIsShortHtmlOnItsTitlesTopicWithOnlyTheMappedImages() {
        HelpActivity help = openHelp();
        List<String> allImages = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            Spanned article = open(help, i);
            // The text must begin with its title followed by a line break, so the heading is
            // rendered as its own line.
            assertTrue(TITLES[i], article.toString().startsWith(TITLES[i] + "\n"));
            // Under 1500 characters and with no '<' left, which means the markup was converted to
            // styled text rather than shown as raw tags.
            assertTrue(TITLES[i], article.length() < 1500 && !article.toString().contains("<"));
            allImages.addAll(images(article));
            help.getOnBackPressedDispatcher().onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        // Images are collected article by article in row order. Row 2 supplies the three sun
        // overlay lines, so the search icon, which comes first, belongs to row 0 or row 1, and no
        // other article may have any image.
        assertEquals(Arrays.asList("help_ic_search_24dp_2x", "help_img_sunoverlay_line_sunrise",
                "help_img_sunoverlay_line_sun", "help_img_sunoverlay_line_sunset"), allImages);
    }
}
