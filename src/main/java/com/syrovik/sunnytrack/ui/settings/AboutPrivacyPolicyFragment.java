package com.syrovik.sunnytrack.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.syrovik.sunnytrack.R;

/**
 * Shows the hosted privacy policy in a WebView, with a fallback link page when loading fails.
 */
public class AboutPrivacyPolicyFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();

        // Set title of ActionBar / AppBar
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(getString(R.string.privacy_policy));
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        final WebView webView = rootView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            // Older WebView versions call this String overload; newer ones call the
            // WebResourceRequest overload below, so both send links out.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // open URL link with external browser if clicked
                view.getContext()
                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // Returning true stops the WebView loading the URL itself, so every clicked link,
                // even one on the same site, leaves for an external app.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // open URL link with external browser if clicked
                view.getContext()
                        .startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true; // "preventing WebView from loading anything" (like an error page)
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The fallback page replaces a page whose main frame failed to load, including the
                // initial policy URL; a failed image or other subresource keeps the page.
                if (!isDetached() && request.isForMainFrame()) {
                    // first load an empty page
                    webView.loadUrl("about:blank");

                    // load a link to the policy page
                    String message =
                            "<br><br><p align='center'><a style='font-size: 18pt; color: #222222; "
                            + "padding: 12px; border: solid 2px #9f9f9f; border-radius: 36px; "
                            + "text-decoration: none;' href='https://app-privacy.example"
                            + "/privacy/'>" + getString(R.string.open) + "</a></p>";
                    // The link in this page is handled by shouldOverrideUrlLoading as well, so
                    // tapping it opens the policy outside the WebView.
                    webView.loadDataWithBaseURL(
                            null, message, "text/html", "UTF-8", null);
                }
            }

        });
        // Must stay the same address as the link in the error page above.
        webView.loadUrl("https://app-privacy.example/privacy/");

        return rootView;
    }
}
