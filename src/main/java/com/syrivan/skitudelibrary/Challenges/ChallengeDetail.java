/*
 * A fragment that shows one challenge. It renders the challenge's HTML description in a WebView,
 * sets up a standings button, and sets up an action button whose label and click handler depend on
 * join state, status and type. setChallenge has to be called before the view is created; otherwise
 * onCreateView pops the back stack. Joining or leaving runs joinChallenge on a JoinChallengeTask,
 * which updates the shared challenge's joined flag. Its onPostExecute then notifies the target
 * fragment, rebuilds the action button and refreshes the options menu. Starting the activity opens
 * the tracker, gallery or route map fragment, and for timed routes it may switch resort first.
 */
package com.syrivan.skitudelibrary.Challenges;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.ChallengesHelper;
import com.syrivan.skitudelibrary.Helpers.ChangeResortTask;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Images.SkitudeGallery;
import com.syrivan.skitudelibrary.Profile.ProfileSettingsFilter;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.Rankings.ChallengesRankings;
import com.syrivan.skitudelibrary.Routes.RouteMap;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Tracking.TrackingService;
import com.syrivan.skitudelibrary.TrackingActivities.Tracker;
import com.syrivan.skitudelibrary.Utils.Connections;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeDetail extends SkitudeFragment {
	private static final String TAG = "Challenges";

	/**
	 * Matched against challenge.getType(). Tracking and mixed share the tracker flow, and skimo
	 * uses the route map flow and the "Timed routes" analytics names.
	 */
	private static final String TYPE_TRACKING = "tracking";
	private static final String TYPE_GEOPHOTOS = "geophotos";
	private static final String TYPE_SKIMO = "skimo";
	private static final String TYPE_MIXED = "mixed";

	/**
	 * Matched against getStatus(). Closed hides the action button, open allows doing the activity,
	 * and notstarted only allows joining or abandoning.
	 */
	private static final String STATE_OPEN = "open";
	private static final String STATE_NOT_STARTED = "notstarted";
	private static final String STATE_CLOSED = "closed";

	/**
	 * Sent as the "action" POST parameter. joinChallenge treats any value other than ACTION_JOIN
	 * as leaving.
	 */
	protected static final String ACTION_JOIN = "join";
	private static final String ACTION_UNJOIN = "unjoin";

	protected View view;
	/**
	 * Set through setChallenge before display and shared with JoinChallengeTask, whose background
	 * request changes its joined flag.
	 */
	private ChallengeItem challenge;
	/**
	 * Created only when a description exists, and closed again in onPageFinished.
	 */
	private ProgressDialog progressBar;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.challenge_detail_webview, container,
				false);

		if (challenge != null) {
			if (challenge.getType().equals(TYPE_SKIMO)) {
				sendScreenNameToAnalytics("Gamification - Timed routes Detail", challenge.getId()+"");
			} else {
				sendScreenNameToAnalytics("Gamification - Challenge Detail", challenge.getId()+"");	
			}
		}

		// The bar is hidden only when the legal_name resource is exactly "Skitude".
		String shortNameSkitude = res.getString(R.string.legal_name);
		if (shortNameSkitude.equals("Skitude")){
			//La barra ls oculto, ya no aparece
			LinearLayout lay = (LinearLayout) view.findViewById(R.id.bar_skitude);
			lay.setVisibility(View.GONE);
		}

		// Without a challenge there is nothing to show, so the fragment removes itself from the
		// back stack.
		if (challenge != null) {
			activity.setTitle(challenge.getTitle());
			configureViewStandingsButton();
			configureActionButton();

			if (challenge.getDescription() != null) {
				// The loading dialog is shown before loadData starts and stays up until
				// onPageFinished dismisses it.
				progressBar = ProgressDialog.show(activity, "",
						getString(R.string.SN_WEBCAMS_LOADING));

				WebView webview = (WebView) view
						.findViewById(R.id.webView_window);
				WebSettings settings = webview.getSettings();
				settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				settings.setJavaScriptEnabled(true);
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

				webview.setWebViewClient(new WebViewClient() {
					// for links
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// http and https links open through ACTION_VIEW, and returning true stops
						// the WebView from loading them itself. Any other URL, or a null one,
						// returns false and loads inside the WebView.
						if (url != null) {
							if (url.startsWith("http://") || url.startsWith("https://")) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								view.getContext().startActivity(i);
								return true;
							}
						}
						return false;

					}

					@Override
					public void onPageFinished(WebView view, String url) {
						if (progressBar.isShowing()) {
							progressBar.dismiss();
						}
						// Calls a webViewLoaded function in the loaded page once loading ends,
						// which works only because JavaScript is enabled above.
						view.loadUrl("javascript:webViewLoaded()");
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						// Shows the WebView's own error text, and the OK button only closes the
						// dialog.
						new AlertDialog.Builder(getActivity())
								.setTitle("Error")
								.setMessage(description)
								.setPositiveButton(
										getText(R.string.FFSU_ALERTOKBUTTON),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {

											}
										}).show();
					}
				});

				// The description is HTML text rather than a URL, so it goes through loadData with
				// the charset given in the MIME type.
				webview.loadData(challenge.getDescription(),
						"text/html; charset=UTF-8", null);
			}
		} else {
			popBackStack();
		}

		return view;
	}

	@Override
	public void onCreateOptionsMenu(android.view.Menu menu,
			MenuInflater inflater) {
		// The abandon menu appears only when the user has joined, the device is online, and the
		// status is open or notstarted. onPostExecute calls invalidateOptionsMenu so this check
		// runs again after a join or leave.
		if (challenge.isUserJoined()
				&& Connections.isOnline(getActivity().getApplicationContext())) {
			if (challenge.getStatus().equals(STATE_OPEN)
					|| challenge.getStatus().equals(STATE_NOT_STARTED)) {
				inflater.inflate(R.menu.challenge_detail_settings, menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Abandoning sends ACTION_UNJOIN on a background task rather than blocking the UI thread.
		if (item.getItemId() == R.id.action_abandon) {
			new JoinChallengeTask().execute(ACTION_UNJOIN);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}


	/**
	 * <b> Métodos encargados de configurar el aspecto de los botones </b>
	 */
	/**
	 * Configura el boton para mostrar las clasificaciones
	 **/
	private void configureViewStandingsButton() {
		Button viewStandingsButton = (Button) view.findViewById(R.id.view_standings);

		// Challenges without rankings hide the button entirely instead of disabling it.
		if (challenge.isHaveRankings()) {
			viewStandingsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Bundle bundle = new Bundle();
					bundle.putString("challengeId", String.valueOf(challenge.getId()));
					bundle.putString("challengeTitle", challenge.getTitle());

					if (challenge.getType().equals(TYPE_SKIMO)) {
						bundle.putString("screenName", "Gamification - Timed routes Standings");
					} else {
						bundle.putString("screenName", "Gamification - Challenge Standings");
					}

					// Se obtiene el username para saber cual es el mio en el ranking
					bundle.putString("username", getArguments() != null ? getArguments().getString("username",
							SharedPreferencesHelper.getInstance(context).getString("username", ""))
							: SharedPreferencesHelper.getInstance(context).getString("username", ""));

					ChallengesRankings rankingFragment = new ChallengesRankings();
					rankingFragment.setArguments(bundle);

					FragmentTransaction ft = mainFM.beginTransaction();
					ft.replace(R.id.main_container, rankingFragment, "rankingFragment");
					ft.addToBackStack(null);
					ft.commit();
				}
			});
		} else {
			viewStandingsButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Configura el boton para unirse al reto o hacer la actividad
	 **/
	private void configureActionButton() {
		Button actionButton = (Button) view.findViewById(R.id.action_button);

		// Picks one of three states. Closed hides the button. Online and not joined gives a join
		// button styled by sponsorship. Everything else, meaning joined or offline, goes to
		// setSpecificActionButton. Example: a joined, open tracking challenge shows the
		// record-track label.
		if (challenge.getStatus().equals(STATE_CLOSED)) {

			actionButton.setVisibility(View.GONE);

		} else {

			actionButton.setVisibility(View.VISIBLE);


			if (Connections.isOnline(getActivity().getApplicationContext()) && !challenge.isUserJoined()) {
				if (challenge.isSponsored()) {
					actionButton.setBackgroundResource(R.color.background_button_sponsored);
					actionButton.setText(res
							.getString(R.string.LAB_CHALLENGE_SPONSORED_JOIN));
				} else {
					actionButton.setBackgroundResource(R.color.skitude_blau);
					actionButton.setText(res
							.getString(R.string.LAB_CHALLENGE_JOIN));
				}

				actionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// A stored username is required. Connectivity and the joined flag are
						// checked again at click time, so a click after a join that already
						// succeeded sends no second request.
						if (!SharedPreferencesHelper.getInstance(context).getString("username","").isEmpty()) {

							if (Utils.isInternetActive(getActivity().getApplicationContext()) && !challenge.isUserJoined()) {
								new JoinChallengeTask().execute(ACTION_JOIN);

							}

						} else {
							//Sino, se le pide que se logee
							Toast.makeText(getActivity(), R.string.SN_alrt_loginReqTitle, Toast.LENGTH_LONG).show();

							//Se reemplazan los fragments
							WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();

							FragmentTransaction ft = mainFM.beginTransaction();
							ft.replace(R.id.main_container, fragmentWelcomeSkitude, "fragmentWelcomeSkitude");
							ft.addToBackStack(null);
							ft.commit();

						}

					}
				});
			} else {
				setSpecificActionButton(challenge);
			}
		}
	}

	/**
	 * Configura el boton para hacer la actividad
	 */
	private void setSpecificActionButton(final ChallengeItem c) {
		Button actionButton = (Button) view.findViewById(R.id.action_button);

		// Only open challenges keep the button. A joined notstarted challenge hides it, because
		// there is nothing to do yet. A type outside the four constants gets the join label, but
		// openSection has no branch for it.
		if (c.getStatus().equals(STATE_OPEN)) {
			String type = c.getType();

			if (type.equals(TYPE_GEOPHOTOS)) {
				actionButton.setText(res.getString(R.string.SN_TRACKER_GEOLOCATED));
			} else if (type.equals(TYPE_TRACKING) || type.equals(TYPE_MIXED)) {
				actionButton.setText(res.getString(R.string.LAB_RECORD_TRACK));
			} else if (type.equals(TYPE_SKIMO)) {
				actionButton.setText(res.getString(R.string.LAB_START_NAME));
			} else {
				actionButton.setText(res.getString(R.string.LAB_CHALLENGE_JOIN));
			}

			actionButton.setBackgroundResource(R.color.skitude_blau);
			actionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openSection();
				}
			});
		} else {
			actionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Abre la seccion correspondiente
	 */
	private void openSection() {

		// Requires a stored username and enabled GPS. A running TrackingService is told to stop
		// with the "stop" order before the type-specific section opens, so two recordings do not
		// overlap.
		if (!SharedPreferencesHelper.getInstance(context).getString("username","").isEmpty()) {
			if (Connections.isGPSEnabled(getActivity().getApplicationContext())) {
				if (Utils.isMyServiceRunning(TrackingService.class, activity)) {
					Intent svc = new Intent(activity, TrackingService.class);
					svc.putExtra("order", "stop");
					activity.startService(svc);
				}

				String type = challenge.getType();
				if (type.equals(TYPE_GEOPHOTOS)) {
					openGeophotoSection(challenge);
				} else if (type.equals(TYPE_TRACKING) || type.equals(TYPE_MIXED)) {
					openTrackingSection(challenge);
				} else if (type.equals(TYPE_SKIMO)) {
					openSkimoSection(challenge);
				}
			} else {
				showGpsDialog();
			}
		} else {
			//Sino, se le pide que se logee
			Toast.makeText(getActivity().getApplicationContext(), R.string.SN_alrt_loginReqTitle, Toast.LENGTH_LONG).show();

			//Se reemplazan los fragments
			WelcomeSkitude fragmentWelcomeSkitude = new WelcomeSkitude();

			FragmentTransaction ft = mainFM.beginTransaction();
			ft.replace(R.id.main_container, fragmentWelcomeSkitude, "fragmentWelcomeSkitude");
			ft.commit();


		}
	}

	private void openTrackingSection(ChallengeItem c) {

		Tracker fragmentTracker = new Tracker();

		FragmentTransaction ft = mainFM.beginTransaction();
		ft.replace(R.id.main_container, fragmentTracker, "fragmentTracker");
		ft.addToBackStack(null);
		ft.commit();

	}

	private void openGeophotoSection(ChallengeItem c) {

		SkitudeGallery fragmentSkitudeGallery = new SkitudeGallery();

		FragmentTransaction ft = mainFM.beginTransaction();
		ft.replace(R.id.main_container, fragmentSkitudeGallery, "fragmentSkitudeGallery");
		ft.addToBackStack(null);
		ft.commit();

	}


	private void openSkimoSection(final ChallengeItem challenge) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Timed routes need a gender in the profile. An empty value or the undefined label shows a
		// dialog whose configure button opens the profile settings fragment.
		String sex = prefs.getString(ProfileHelper.GENDER_PREF, "");

		if (sex.isEmpty() || sex.equals(res.getString(R.string.LAB_GENDER_UNDEFINED))) {
			final AlertDialog.Builder dialog = new AlertDialog.Builder(
					getActivity())
			.setTitle(res.getString(R.string.LAB_ATTENTION))
			.setMessage(res.getString(R.string.ALERT_NO_GENDER))
			.setCancelable(true)
			.setPositiveButton(res.getString(R.string.LAB_ALERT_CONFIGURE), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ProfileSettingsFilter fragmentProfileSettingsFilter = new ProfileSettingsFilter();

					FragmentTransaction ft = mainFM.beginTransaction();
					ft.replace(R.id.main_container, fragmentProfileSettingsFilter, "fragmentProfileSettingsFilter");
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			dialog.show();
		} else {
			Log.i("Temp", "Challenge id resort: " + challenge.getIdResort());
			Log.i("Temp", "id launcher: " + Globalvariables.getIdResort());

			// The listener stores the challenge id, title and standings URL in the shared
			// preferences, with an empty URL when there are no rankings. It then opens RouteMap
			// with arguments that centre the map and identify the challenge and route type.
			ChangeResortTask.ChangeResortListener listener = new ChangeResortTask.ChangeResortListener() {

				@Override
				public void onChangeResort() {
					SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
					editor.putString("challengeId", String.valueOf(challenge.getId()));
					editor.putString("challengeTitle", challenge.getTitle());
					editor.putString("challengeUrl", challenge.isHaveRankings() ? ChallengesRankings.urlStandings : "");
					editor.commit();
					Bundle bundle = new Bundle();
					bundle.putBoolean("mustCenterMap", true);
					bundle.putString("layout_type", "B");
					bundle.putString("challengeId", String.valueOf(challenge.getId()));
					bundle.putString("routeType", challenge.getActivity());
					bundle.putString("title", String.valueOf(challenge.getTitle()));

					RouteMap fragmentRutes = new RouteMap();
					fragmentRutes.setArguments(bundle);

					FragmentTransaction ft = mainFM.beginTransaction();
					ft.replace(R.id.main_container, fragmentRutes, "fragmentRutes");
					ft.addToBackStack(null);
					ft.commit();
				}
			};

			// When the challenge belongs to the current resort, the route map opens at once.
			// Otherwise ChangeResortTask switches resort first and then calls the same listener.
			if (challenge.getIdResort() == Globalvariables.getIdResort()) {
				listener.onChangeResort();
			} else {
				ChangeResortTask task = new ChangeResortTask(
						ChallengeDetail.this, listener, challenge.getIdResort());
				task.execute();
			}
		}
	}

	/**
	 * TASK
	 */
	class JoinChallengeTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
		 * UI thread. It stays false when the fragment was detached.
		 */
		private boolean joining;

		@Override
		protected Void doInBackground(String... params) {
			Activity a = getActivity();

			// A detached fragment skips the request, because joinChallenge needs a Context.
			if (a != null) {
				String username = SharedPreferencesHelper.getInstance(context).getString("username", "");
				String action = params[0];
				joining = action.equals(ACTION_JOIN);
				try {
					// A JSONException is only printed, and onPostExecute still runs with the flag
					// unchanged.
					joinChallenge(username, String.valueOf(challenge
							.getId()), action, a);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() != null) {
				// The join message appears only for a join request that the server confirmed. A
				// failed join leaves isUserJoined false, so no message is shown.
				if (joining && challenge.isUserJoined()) {
					ChallengesHelper.showJoinMessage(ChallengeDetail.this,
							mainFM, getActivity(), challenge, true);
				}

				// Avisamos al fragment destino del nuevo estado
				Intent intent = new Intent();
				intent.putExtra("Result", "OK");
				Log.i("tram", "Joined");
				if (getTargetFragment() != null) {
					Log.i("tram", "getTargetFragment!=null");
					getTargetFragment().onActivityResult(
							getTargetRequestCode(), Activity.RESULT_OK, intent);
				}

				// Configuramos los botones y el menu con el nuevo estado
				configureActionButton();
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Posts username, challenge_id and action, then reads the "result" field. Only "success"
	 * changes the joined flag, set to true for ACTION_JOIN and false for anything else. A "fail"
	 * result, any other value, or a null response leaves the flag as it was. This runs on the
	 * task's background thread.
	 */
	protected void joinChallenge(String username, String challenge_id,
			String action, Context context) throws JSONException {
		ContentValues params = new ContentValues();
		params.put("username", username);
		params.put("challenge_id", challenge_id);
		params.put("action", action);

		JSONObject jsonJoinChallenge = HTTPFunctions.makePostUrlRequestJsonObject(
				"http://data.vendor.example/challenges/inputChallenges.php?", params, context);

		if (jsonJoinChallenge != null) {
			String response = "";
			// A missing "result" leaves response empty, which matches neither branch below, so
			// nothing changes.
			try {
				response = jsonJoinChallenge.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (response.equals("success")) {
				Log.i(TAG, "JSON response is SUCCESS");

				if (action.equals(ACTION_JOIN)) {
					challenge.setUserJoined(true);
				} else {
					challenge.setUserJoined(false);
				}
			} else if (response.equals("fail")) {
				Log.i(TAG, "JSON response is FAIL");
			}
		}
	}


	public ChallengeItem getChallenge() {
		return challenge;
	}

	/**
	 * Must be called before the fragment's view is created. onCreateView reads this field and pops
	 * the back stack when it is null.
	 */
	public void setChallenge(ChallengeItem challenge) {
		this.challenge = challenge;
	}

}
