/*
 * Displays one web page inside a fragment and reports screen views to analytics. onCreate reads
 * the arguments once and sends the opening screen name. onCreateView builds and configures the
 * WebView only on its first call and keeps the inflated view, so when the fragment is shown again
 * the loaded page and its history are reused rather than loaded again. The page client shows the
 * progress bar while each page loads and reports the detail screen name whenever a load starts at
 * an address other than the first one. Back presses go through the WebView's history first.
 */
package com.syrivan.skitudelibrary;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" argument, with "title" in the action bar. "screenName" is sent to
 * analytics on opening, and "screenNameDetail" for each page reached from the first one.
 */
public class WebviewGeneral extends SkitudeFragment {

    /**
     * Inflated layout kept across onCreateView calls; once it is non-null, the WebView is already
     * configured and loading.
     */
    private View view;
    private WebView webView;
    private String title;
    private String url;
    private String screenNameDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing title or url becomes an empty string, not null.
        title = args.getString("title", "");
        url = args.getString("url", "");
        // No default here: a null screenNameDetail turns off the detail report in onPageStarted.
        screenNameDetail = args.getString("screenNameDetail");
        String screenName = args.getString("screenName");
        // An absent or empty screen name sends nothing.
        if (screenName != null && !screenName.isEmpty()) {
            sendScreenNameToAnalytics(screenName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds and loads the view; later calls return the same view with its
        // page and history intact.
        if (view == null) {
            view = inflater.inflate(R.layout.webview_general, container, false);
            // Declared final so the anonymous client below can capture it.
            final View progressBar = view.findViewById(R.id.progressBar);
            webView = (WebView) view.findViewById(R.id.webView);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Overview mode together with a wide viewport opens a page that declares no viewport
            // zoomed out to its full width.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Example: the first load of url sends nothing extra, and each later load of
                    // another address sends screenNameDetail once.
                    if (screenNameDetail != null && !pageUrl.equals(url)) {
                        sendScreenNameToAnalytics(screenNameDetail);
                    }
                }

                @Override
                public void onPageFinished(WebView view, String pageUrl) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Loaded after the client is set, so the first onPageStarted already shows the
            // progress bar.
            webView.loadUrl(url);
        }
        // Set on every call, not only the first, so the title comes back each time the kept view
        // is shown again.
        activity.setTitle(title);
        return view;
    }

    /** Back goes through the pages opened inside the view before leaving the screen. */
    @Override
    public boolean customOnBackPressed() {
        // webView is null until onCreateView has run; returning true tells the caller the press
        // was handled.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.customOnBackPressed();
    }
}
