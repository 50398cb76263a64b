/*
 * Shows a second set of usage conditions, read from the usageConditionsSkitudeURL preference, and
 * lets the signed-in user either accept them or log out. As on the app conditions screen, each
 * resume reloads a language-specific URL into a web view behind a progress dialog, or shows a
 * fixed message when offline. Accepting stores the conditions ID, clears the global show flag and
 * posts the acceptance to the server on a separate thread before closing. Logging out ends the
 * server session when online, wipes the stored credentials and restarts at a welcome screen chosen
 * by the legal_name string resource.
 */
package com.syrivan.skitudelibrary.UsageConditions;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeActivity;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.Utils;

public class UsageConditionsSkitudeActivity extends SkitudeActivity {
    private ProgressDialog dialogCarrega;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usage_conditions_skitude);
        sendScreenNameToAnalytics("Skitude Profile - Register usage policy Skitude");


        findViewById(R.id.accept_conditions_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(UsageConditionsSkitudeActivity.this.getApplicationContext()).getEditor();
                // The local record and the in-memory flag are updated before the server call, so
                // the screen closes as accepted even if the POST later fails.
                editor.putString("usageConditionsSkitudeId", Globalvariables.getSkitudeUsageConditionsId());
                editor.apply();

                Globalvariables.setMustShowSkitudeUsageConditions(false);

                // The POST runs off the main thread, where Android forbids network calls; finish
                // does not wait for it and its response is not read.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        ContentValues params = new ContentValues();
                        // The username comes from shared preferences, so the acceptance is sent
                        // for whichever user is stored at that moment.
                        params.put("username", SharedPreferencesHelper.getInstance(UsageConditionsSkitudeActivity.this.getApplicationContext()).getString("username",""));
                        params.put("id_conditions", Globalvariables.getSkitudeUsageConditionsId());

                        HTTPFunctions.makePostUrlRequestJsonObject("https://data.vendor.example/setAcceptedUsageConditions.php", params, UsageConditionsSkitudeActivity.this.getApplicationContext());
                    }
                });
                thread.start();

                finish();

            }
        });

        // logout button
        findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                logoutUser();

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
        String urlAppConditions = String.format(SharedPreferencesHelper.getInstance(getApplicationContext()).getString("usageConditionsSkitudeURL", ""),lang);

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
                    // null check avoids a second dismiss.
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


    // back press is ignored; the screen is left only by accepting the conditions or logging out
    @Override
    public void onBackPressed() {

    }

    /**
     * Signs the user out on the server when possible, then clears the local credentials and sends
     * the user to a welcome screen, closing the screens below in this task.
     */
    public void logoutUser() {


        // Only the server call depends on connectivity; the credentials below are cleared and the
        // redirect happens either way.
        if ( Utils.isInternetActive(this )) {
            // execute runs onPreExecute at once on this thread, so the session ID and username are
            // captured before the editor below sets them to null; doInBackground then sends the
            // captured values without reading preferences again.
            AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {

                String sessionId;
                String mUsername;
                String packageName;


                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    sessionId = SharedPreferencesHelper.getInstance(UsageConditionsSkitudeActivity.this.getApplicationContext()).getString("sessionid", "");
                    mUsername = SharedPreferencesHelper.getInstance(UsageConditionsSkitudeActivity.this.getApplicationContext()).getString("username", "");
                    packageName = getPackageName();
                }

                @Override
                protected String doInBackground(Integer... params) {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    // log out the current session on the server
                    ContentValues val = new ContentValues();
                    val.put("username", mUsername);
                    val.put("sessionid", sessionId);
                    val.put("AppId", packageName);
                    String url = "https://data.vendor.example/users/logoutUser.php";
                    String result = HTTPFunctions.makePostUrlRequest(url, val, UsageConditionsSkitudeActivity.this.getApplicationContext());

                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                }
            };

            asyncTask.execute();


        }
        // delete shared Preferences stored user information
        SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(getApplicationContext()).getEditor();
        // Putting null removes each key, so later reads fall back to their defaults, such as the
        // empty string used for username elsewhere in this screen.
        editor.putString("username", null);
        editor.putString("sessionid", null);
        editor.putString("pass", null);
        editor.putString("fullname", null);

        // don't use apply, because it's asynchronous
        editor.commit();

        // when logged out redirect to welcome activity
        if (getString(R.string.legal_name).equals("Skitude")) {
            // The welcome classes of the host apps are loaded by name, so this library needs no
            // compile-time reference to them; the legal_name resource decides which one is used.
            Class<?> c = null;
            try {
                c = Class.forName("com.syrivan.Skitude.Welcome.WelcomeActivitySkitude");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, c);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (getString(R.string.legal_name).equals("Grandvalira")) {
            Class<?> c = null;
            try {
                c = Class.forName("com.grandvalira.Grandvalira.Welcome.GVWelcomeActivity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(this, c);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Any other legal name returns to the library's own MainActivity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so after the welcome screen starts, back does not lead into the signed-in
        // screens.
        finishAffinity();
    }
}
