/*
 * Shows the app's usage conditions in a full-screen web view and records that the user accepted
 * them. Each time the activity resumes, loadWebView reads the conditions URL pattern from shared
 * preferences, fills in the device language and loads it, showing a progress dialog until the page
 * finishes; when offline it shows a fixed message instead. The accept button stores the accepted
 * conditions ID, clears the global show flag and closes the screen. Back presses do nothing, so
 * accepting is the only way out.
 */
package com.syrivan.skitudelibrary.UsageConditions;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeActivity;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.Utils;

public class UsageConditionsActivity extends SkitudeActivity {
    private ProgressDialog dialogCarrega;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_conditions);
        sendScreenNameToAnalytics("Skitude Profile - Register usage policy");


        findViewById(R.id.accept_conditions_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(UsageConditionsActivity.this.getApplicationContext()).getEditor();
                // The stored ID records which conditions version was accepted; apply writes it to
                // disk in the background.
                editor.putString("usageConditionsAppId", Globalvariables.getAppUsageConditionsId());
                editor.apply();

                Globalvariables.setMustShowAppUsageConditions(false);

                finish();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadWebView();
    }

    private void loadWebView() {
        WebView webview = (WebView) findViewById(R.id.webView);

        String lang = Utils.getLang(getApplicationContext());
        // The stored URL acts as a format pattern, with the language code as its one argument.
        String urlAppConditions = String.format(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("usageConditionsAppURL", ""),lang);

        if (Utils.isInternetActive(getApplicationContext())) {
            webview.loadUrl(urlAppConditions);

            // onResume can run many times, so a dialog left from an earlier load is dismissed
            // before a new one replaces the field.
            if (dialogCarrega != null)
                dialogCarrega.dismissAllowingStateLoss();
            dialogCarrega = new ProgressDialog();
            dialogCarrega.show(getFragmentManager(), "tag");

            webview.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished can fire more than once, for example after a redirect. The
                    // null check avoids a second dismiss. Dismissing with state loss allowed
                    // avoids a crash if the activity state was already saved.
                    if (dialogCarrega != null) {
                        dialogCarrega.dismissAllowingStateLoss();
                        dialogCarrega = null;
                    }
                }
            });
        } else {
            // Offline, no progress dialog is shown and the web view renders a localized message as
            // HTML instead of the conditions page.
            webview.loadData(getString(R.string.GUA_INTERNET_REQUIRED), "text/html; charset=UTF-8", null);

        }
    }


    // back press is ignored; the screen is left only by accepting the conditions
    @Override
    public void onBackPressed() {
    }
}
