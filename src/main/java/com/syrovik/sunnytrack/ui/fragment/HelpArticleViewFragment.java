/*
 * Shows one help article as formatted HTML text. newInstance stores a raw resource id in the
 * arguments, onCreate copies it into articleResId, and onCreateView later reads that raw resource
 * as text and renders it in the tvContent TextView. The fragment lifecycle runs onCreate before
 * onCreateView, so the id is already set when the file is opened. On API 24 and later, img tags
 * are resolved by an ImageGetter that maps four known src names to drawables; below API 24 the
 * HTML is rendered with no ImageGetter.
 */
package com.syrovik.sunnytrack.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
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
 * Fragment containing a help article
 */

public class HelpArticleViewFragment extends Fragment {

    /**
     * Factory method to create new instance
     *
     * @param pContentResId Resource id of content
     * @return New instance
     */
    public static HelpArticleViewFragment newInstance(int pContentResId) {
        // Arguments are kept by the framework when it recreates the fragment, which plain fields
        // are not; the key "pContentResId" must match the one read in onCreate.
        HelpArticleViewFragment fragment = new HelpArticleViewFragment();
        Bundle args = new Bundle();
        args.putInt("pContentResId", pContentResId);
        fragment.setArguments(args);
        return fragment;
    }


    // Member variables

    private int articleResId;


    //-------------------------------------------------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = pInflater.inflate(R.layout.fragment_help_article_view, pContainer, false);

        Context context = getContext();
        // When the fragment has no context, the bare layout is returned and no article is read.
        if (context == null) return view;

        TextView textView = view.findViewById(R.id.tvContent);

        // Read article content from raw resource
        InputStream in = getResources().openRawResource(articleResId);
        // InputStreamReader without a charset argument decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            // readLine strips line terminators, and the lines are appended with no separator, so
            // "<p>a</p>" and "<p>b</p>" on two lines become "<p>a</p><p>b</p>".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
        } catch (IOException e) {
            // After a read error the exception is only printed, and whatever text was collected up
            // to that point is still rendered below.
            e.printStackTrace();
        }

        // Display raw resource text in a TextView using HTML formatting
        Spanned spanned;
        // FROM_HTML_MODE_LEGACY and this fromHtml overload with flags and an ImageGetter exist
        // only from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(sb.toString(),
                    Html.FROM_HTML_MODE_LEGACY,
                    new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String imgTag) {
                            // 0 marks an unknown src, because Android never assigns 0 as a
                            // resource id.
                            int resId = 0;
                            // imgTag is the src attribute of the img element, so the article HTML
                            // must use exactly these names.
                            switch (imgTag) {
                                case "help_img_sunoverlay_line_sun":
                                    resId = R.drawable.help_img_sunoverlay_line_sun;
                                    break;
                                case "help_img_sunoverlay_line_sunrise":
                                    resId = R.drawable.help_img_sunoverlay_line_sunrise;
                                    break;
                                case "help_img_sunoverlay_line_sunset":
                                    resId = R.drawable.help_img_sunoverlay_line_sunset;
                                    break;
                                case "help_ic_search_24dp_2x":
                                    resId = R.drawable.help_ic_search_24dp_2x;
                                    break;
                            }
                            if (resId != 0) {
                                Context context = getContext();
                                if (context != null) {
                                    Drawable drawable = getResources().getDrawable(resId, context.getTheme());
                                    // A drawable starts with empty bounds; without this call the
                                    // image would take up no space in the text.
                                    drawable.setBounds(0, 0,
                                            drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                    return drawable;
                                }
                            }
                            // Null is returned for an unrecognised src name and when the fragment
                            // is no longer attached.
                            return null;
                        }
                    }, null);
        } else {
            // Before Nougat the HTML is shown without loading its images
            spanned = Html.fromHtml(sb.toString());
        }
        textView.setText(spanned);

        return view;
    }


    //-------------------------------------------------------------------------------------------------


    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        if (getArguments() != null) {
            // Without arguments articleResId stays 0, which is not a valid resource id, so
            // openRawResource in onCreateView would fail; creating the fragment through
            // newInstance always supplies the argument.
            articleResId = getArguments().getInt("pContentResId");
        }
    }


}
