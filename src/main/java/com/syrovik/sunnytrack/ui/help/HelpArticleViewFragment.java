package com.syrovik.sunnytrack.ui.help;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrovik.sunnytrack.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Help article is a window with help article text which is loaded as HTML from a raw resource.
 * It is hosted by a {@link HelpActivity}. The article contents is specified by <i>R.raw...</i> id in arguments.
 */
public class HelpArticleViewFragment extends Fragment {
    /**
     * Stays 0 when the fragment is created without newInstance, because then no argument carries
     * an id.
     */
    private int contentResId;  // Help article contents comes from this raw resource.

    /**
     * Factory method to create a new instance of this fragment using a provided parameters.
     *
     * @param pRawResId Resource with a text a user wants to see in this help window.
     * @return A new {@code HelpArticleViewFragment} instance.
     */
    static HelpArticleViewFragment newInstance(int pRawResId) {
        HelpArticleViewFragment vFrag = new HelpArticleViewFragment();
        Bundle                  vArgs = new Bundle();

        // This key must match the one read back into contentResId.
        vArgs.putInt("pContentResId", pRawResId);
        vFrag.setArguments(vArgs);

        return vFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle vArgs = getArguments();
        if (vArgs != null) {
            contentResId = vArgs.getInt("pContentResId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vV = inflater.inflate(R.layout.fragment_help_article_view, container, false);
        if (getContext() == null)  return vV;

        TextView vTvContent = vV.findViewById(R.id.tvContent);

        // Read the help contents text from a raw resource.

        InputStream       vInStream = getResources().openRawResource(contentResId);
        BufferedReader    vRder = new BufferedReader(new InputStreamReader(vInStream));

        StringBuilder vSB = new StringBuilder();
        String        vLn;
        // readLine drops line terminators and the lines are joined with no separator, so the
        // article HTML must not rely on line breaks between words.
        try {
            while ( (vLn = vRder.readLine()) != null)
                vSB.append(vLn);
            vRder.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Render contents as HTML. Do it with image loading support (from drawable resources).

        int vAppInnerSDKVersion = Build.VERSION.SDK_INT;
        String vContentFromFile = vSB.toString();
        // FROM_HTML_MODE_LEGACY and the image getter need API 24 (N). Older devices use plain
        // fromHtml with no image getter, so img sources are not mapped to drawables there.
        if (vAppInnerSDKVersion >= Build.VERSION_CODES.N)
            vTvContent.setText(Html.fromHtml( vContentFromFile, Html.FROM_HTML_MODE_LEGACY,
                    new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            int vResId;
                            // Maps img src names to drawables. Any other name returns null, so a
                            // new article image also needs a case here.
                            switch (source) {
                                case "help_ic_search_24dp_2x":
                                    vResId = R.drawable.help_ic_search_24dp_2x;
                                    break;
                                case "help_img_sunoverlay_line_sunrise":
                                    vResId = R.drawable.help_img_sunoverlay_line_sunrise;
                                    break;
                                case "help_img_sunoverlay_line_sun":
                                    vResId = R.drawable.help_img_sunoverlay_line_sun;
                                    break;
                                case "help_img_sunoverlay_line_sunset":
                                    vResId = R.drawable.help_img_sunoverlay_line_sunset;
                                    break;
                                default:
                                    return null;
                            }
                            Drawable d = null;
                            Context vContext = getContext();
                            if (vContext != null) {
                                d = getResources().getDrawable(vResId, vContext.getTheme());
                                // Html draws an image at its bounds, so they must be set; the
                                // intrinsic size keeps the drawable's natural dimensions.
                                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                            }
                            return d;
                        }
                    }, null));
        else
            //noinspection deprecation
            vTvContent.setText(Html.fromHtml(vContentFromFile));

        return vV;
    }
}
