/*
 * Shows a user's ski statistics. It posts the user id and the Base64-encoded package name to a
 * statistics web service, parses the reply into StatisticsItem objects of two types and keeps them
 * in statisticsItemList. The selection fields (type, resort, season, activity) form the key that
 * getStatistics matches against that list. The resort, season and activity spinners each rewrite
 * part of that key, rebuild the spinners below them and redraw the list. For the type held in
 * SKITUDE_STATISTIC, resort names come from a local database through a cursor loader, and a
 * request cancelled in onStop is sent again in onStart.
 */
package com.syrivan.skitudelibrary.Statistics;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperSkitudeData;
import com.syrivan.skitudelibrary.Helpers.DateAndTimeHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyCacheHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.UnitConverter;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.commonsware.cwac.loaderex.SQLiteCursorLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback for the single resort-name loader. onCreateView must run before
 * any callback, since every UI helper reads the views found in setView.
 */
public class Statistics extends SkitudeFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Built in onCreate on a disk cache; both the statistics request and its cancellation in
	 * onStop go through this queue.
	 */
	private RequestQueue requestQueue;
	/**
	 * Latest statistics request. It is kept so the error listener can read its cache entry and
	 * replay it, and so onStop can cancel it and onStart can detect that.
	 */
	private VolleyRequestHelper request;
	ProgressDialog dialogCarrega;
	private View view;
	private ProgressBar progressBar;

	/* webservice data */
	private String USER_STATS_WEBSERVICE_URL = "https://data.skitude.com/statistics/userResortStats.php";
	private String PARAM_USER_ID = "user_id";
	private String PARAM_APP_ID = "appid";
	private String PARAM_FULL_SEASONS = "fullseasons";

	/* SQL */
	private ArrayList<Integer> resorts;

	/**
	 * Holds the items of both statistic types from the last response and is replaced on each
	 * response. Until then it is empty, which makes loadResorts and setSpinners do nothing.
	 */
	ArrayList<StatisticsItem> statisticsItemList = new ArrayList<StatisticsItem>();

	/* Loaders */
	private int RESORT_NAME_LOADER_ID;

	/* UI */
	ArrayAdapter<String> seasonsSpinnerAdapter;
	ArrayAdapter<String> activitySpinnerAdapter;
	ArrayAdapter<String> resortsSpinnerAdapter;
	private Spinner currentActivitySpinner;
	private Spinner currentSeasonSpinner;
	private Spinner resortSpinner;
	private ListView currentListView;
	protected TabHost tabs;
	private ArrayList<String> seasons;
	private ArrayList<String> activities;
	private String APP_STATISTIC = StatisticsItem.APP_STATISTICS;
	private String SKITUDE_STATISTIC = StatisticsItem.SKITUDE_STATISTICS;
	/**
	 * With the two fields below, selectedActivity and selectedStatistic, this forms the key
	 * getStatistics matches. -1 and empty strings mean nothing is chosen yet, so no item matches
	 * before the spinners fill them.
	 */
	private int selectedResort = -1;
	private String selectedSeason = "";
	private String selectedActivity = "";
	private int selectedTab = 0;

	/**
	 * Starts as APP_STATISTIC; setView overrides it per package, and the tab listener sets it from
	 * the tab tag.
	 */
	private String selectedStatistic = APP_STATISTIC;

	private Resources resources;

	/**
	 * Sets up the request queue before any view exists, so getUserStatisticsData, called from
	 * onCreateView, can queue at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RESORT_NAME_LOADER_ID = 1;

		File cacheDir = StorageHelper
				.getCacheInternalStorageDirectory(getActivity());
		Cache cache = new DiskBasedCache(cacheDir, 1024 * 1024); // 1MB max
		Network network = new BasicNetwork(new HurlStack());
		requestQueue = VolleyCacheHelper.getInstance(cache, network)
				.getRequestQueue();
		requestQueue.start();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.statistics, container, false);

		sendScreenNameToAnalytics("Skitude Profile - Statistics");

		resources = getActivity().getResources();

		/* UI */
		setView();

		// The caller must pass arguments; a missing bundle throws on the next line, and a missing
		// userId key gives 0.
		Bundle bundle = getArguments();
		int userId = bundle.getInt("userId");

		getUserStatisticsData(userId);

		activity.setTitle(R.string.SN_labStatistics);
		// The bar_skitude layout is hidden only when the legal_name string equals the literal
		// checked here; otherwise the view is left unchanged.
		if (!res.getString(R.string.legal_name).equals("Skitude")) {
		} else {
			LinearLayout barSkitude = (LinearLayout) view
					.findViewById(R.id.bar_skitude);
			barSkitude.setVisibility(View.GONE);
		}
		return view;
	}

	/*
	 * Implementations
	 */

	private void setView() {
		// Picks which of two view sets the helpers write to. For the two package names checked
		// here it uses the views ending in 1 and the SKITUDE_STATISTIC type, with no tabs. Any
		// other package gets the plain views, APP_STATISTIC and the tab host. Both sets share the
		// resort spinner.
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		String packageName = getActivity().getPackageName();
		if (packageName.equals("com.syrivan.Skitude")
				|| packageName.equals("com.syrivan.ChileEsqui")) {
			selectedStatistic = SKITUDE_STATISTIC;
			currentListView = (ListView) view
					.findViewById(R.id.statistics_listview1);
			currentSeasonSpinner = (Spinner) view
					.findViewById(R.id.seasonSpinner1);
			currentActivitySpinner = (Spinner) view
					.findViewById(R.id.activitySpinner1);
		} else {
			selectedStatistic = APP_STATISTIC;
			currentListView = (ListView) view
					.findViewById(R.id.statistics_listview);
			currentSeasonSpinner = (Spinner) view
					.findViewById(R.id.seasonSpinner);
			currentActivitySpinner = (Spinner) view
					.findViewById(R.id.activitySpinner);

			loadTabs();
		}

		resortSpinner = (Spinner) view.findViewById(R.id.resortSpinner);
	}

	/**
	 * Each tab's tag is a statistic type constant, so getCurrentTabTag later yields exactly the
	 * value that getSeasons, getResorts and getStatistics compare against.
	 */
	public void loadTabs() {

		// Both are color resource ids: the first paint resolves them with getColor, the listener
		// through getString and parseColor.
		final int colorTabPressed = R.color.tab_on;
		final int colorTab = R.color.tab_off;

		tabs = (TabHost) view.findViewById(android.R.id.tabhost);
		tabs.setup();

		TabHost.TabSpec spec = tabs.newTabSpec(APP_STATISTIC);
		spec.setContent(R.id.tab0);
		spec.setIndicator(res.getString(R.string.legal_name));
		tabs.addTab(spec);

		spec = tabs.newTabSpec(SKITUDE_STATISTIC);
		spec.setContent(R.id.tab1);
		spec.setIndicator(getResources().getString(
				R.string.LAB_STATISTICS_SKITUDE));
		tabs.addTab(spec);

		// selectedTab starts at 0, the APP_STATISTIC tab, and afterwards holds whatever the
		// listener last stored.
		tabs.setCurrentTab(selectedTab);

		for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
			tabs.getTabWidget().getChildAt(i)
					.setBackgroundColor(getResources().getColor(colorTab));
			TextView tv = (TextView) tabs.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.tab_text));
		}

		tabs.getTabWidget().getChildAt(tabs.getCurrentTab())
				.setBackgroundColor(getResources().getColor(colorTabPressed));

		// On a switch, every tab gets the off color and the current-view fields point at the new
		// tab's list and spinners. The data already held is then re-filtered for the new type;
		// nothing is fetched again.
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// set all tabs background
				for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
					tabs.getTabWidget()
							.getChildAt(i)
							.setBackgroundColor(
									Color.parseColor(getString(colorTab)));
				}

				if (tabId.equals(APP_STATISTIC)) {
					currentListView = (ListView) view
							.findViewById(R.id.statistics_listview);
					currentSeasonSpinner = (Spinner) view
							.findViewById(R.id.seasonSpinner);
					currentActivitySpinner = (Spinner) view
							.findViewById(R.id.activitySpinner);
				} else if (tabId.equals(SKITUDE_STATISTIC)) {
					currentListView = (ListView) view
							.findViewById(R.id.statistics_listview1);
					currentSeasonSpinner = (Spinner) view
							.findViewById(R.id.seasonSpinner1);
					currentActivitySpinner = (Spinner) view
							.findViewById(R.id.activitySpinner1);
				}

				tabs.getTabWidget()
						.getChildAt(tabs.getCurrentTab())
						.setBackgroundColor(
								Color.parseColor(getString(colorTabPressed)));

				selectedTab = tabs.getCurrentTab();
				selectedStatistic = tabs.getCurrentTabTag();

				// Resorts go first, because selectedResort must be reset for the new type before
				// seasons and activities are derived from it.
				loadResorts();

				StatisticsItem stats = getStatistics();
				if (stats != null) {
					inflateStatisticsList(stats);
				}
			}
		});
	}

	/*
	 * Volley request
	 */

	public void getUserStatisticsData(int userId) {

		// Either listener dismisses this dialog, and onStop dismisses it too if it is still
		// showing.
		dialogCarrega = new ProgressDialog();
		dialogCarrega.show(mainFM, "fragment_edit_name");

		/* Params */
		String appPackageName = getActivity().getPackageName();
		// NO_WRAP keeps line breaks out of the encoded value sent as the appid parameter.
		String base64appId = Base64.encodeToString(appPackageName.getBytes(),
				Base64.NO_WRAP);

		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_USER_ID, String.valueOf(userId));
		params.put(PARAM_APP_ID, base64appId);
		params.put(PARAM_FULL_SEASONS, "1");
		Log.i("Statistics", "" + params);

		/* Request */
		request = new VolleyRequestHelper(Request.Method.POST, USER_STATS_WEBSERVICE_URL,
				params, new Response.Listener<JSONObject>() {

					// #JSON
					@Override
					public void onResponse(JSONObject response) {

						// Callbacks that arrive after the fragment is detached or inactive are
						// dropped, since the code below needs getActivity and the inflated view.
						if (Statistics.this.isAdded()
								&& Statistics.this.isFragmentActive) {
							/* Dismiss dialog */
							if (dialogCarrega != null
									&& dialogCarrega.isAdded()) {
								dialogCarrega.dismissAllowingStateLoss();
							}

							// A fresh list per response, so a replayed cached response or a later
							// call never duplicates items.
							statisticsItemList = new ArrayList<StatisticsItem>();

							try {
								// SKITUDE_STATISTICS items are added before APP_STATISTICS ones.
								// On a JSONException the loop stops, but items already added stay
								// and are still shown below.
								JSONObject responseObject = response
										.getJSONObject("content");
								JSONArray skitudeStatsArray = responseObject
										.getJSONArray(StatisticsItem.SKITUDE_STATISTICS);

								// Add skitude statistics to list
								for (int i = 0; i < skitudeStatsArray.length(); i++) {
									JSONObject statObject = skitudeStatsArray
											.getJSONObject(i);
									StatisticsItem stats = new StatisticsItem(
											statObject,
											StatisticsItem.SKITUDE_STATISTICS);
									statisticsItemList.add(stats);
								}

								JSONArray resortStatsArray = responseObject
										.getJSONArray(StatisticsItem.APP_STATISTICS);
								// Add resort statistics to list
								for (int i = 0; i < resortStatsArray.length(); i++) {
									JSONObject statObject = resortStatsArray
											.getJSONObject(i);
									StatisticsItem stats = new StatisticsItem(
											statObject,
											StatisticsItem.APP_STATISTICS);
									statisticsItemList.add(stats);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// With no items at all, loadResorts does nothing and getStatistics
							// returns null, so the no-data text becomes visible.
							loadResorts();

							StatisticsItem stats = getStatistics();
							if (stats != null) {
								inflateStatisticsList(stats);
							} else {
								view.findViewById(R.id.no_data_text)
										.setVisibility(View.VISIBLE);
							}

						}

					}
				}, new Response.ErrorListener() {

					/* Em caso de erro de conexão */
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only a NoConnectionError falls back to the cached copy of this request;
						// any other error just shows a toast.
						if (Statistics.this.isFragmentActive) {
							/* Dismiss dialog */
							if (dialogCarrega != null
									&& dialogCarrega.isAdded()) {
								dialogCarrega.dismissAllowingStateLoss();
							}

							if (error instanceof NoConnectionError) {
								// With a cache entry, the stored bytes and headers are parsed by
								// the request's own parseNetworkResponse and the result is passed
								// to deliverResponse. The two inner branches differ only in their
								// toasts.
								Cache.Entry entry = request.getCacheEntry();

								if (entry == null) {
									// If there's no cached response, print no
									// network error
									Toast.makeText(
											getActivity(),
											getString(R.string.LAB_DATA_MISSING),
											Toast.LENGTH_LONG).show();
								} else {
									if (!Utils.isInternetActive(getActivity()
											.getApplicationContext())) {
										// If there's no connectivity, print no
										// network error
										Toast.makeText(
												getActivity(),
												getString(R.string.GUA_INTERNET_NOT_AVAILABLE),
												Toast.LENGTH_SHORT).show();

										// load cache
										Toast.makeText(
												getActivity(),
												getString(R.string.GUA_INFO_CACHE),
												Toast.LENGTH_SHORT).show();
										NetworkResponse resp = new NetworkResponse(
												entry.data,
												entry.responseHeaders);
										Response<JSONObject> response = request
												.parseNetworkResponse(resp);
										request.deliverResponse(response.result);
									} else {
										// If there's somehting wrong, print
										// unexpected error
										Toast.makeText(
												getActivity(),
												getString(R.string.MSG_ALERT_UNEXPECTED),
												Toast.LENGTH_SHORT).show();
										// load cache
										NetworkResponse resp = new NetworkResponse(
												entry.data,
												entry.responseHeaders);
										Response<JSONObject> response = request
												.parseNetworkResponse(resp);
										request.deliverResponse(response.result);
									}
								}
							} else {
								// If there's something wrong, print unexpected
								// error
								Toast.makeText(
										getActivity(),
										getString(R.string.MSG_ALERT_UNEXPECTED),
										Toast.LENGTH_SHORT).show();
							}
						}

					}
				});

		/* Retry policy */
		request.setRetryPolicy(new RetryPolicy() {

			// Every attempt waits 7500 ms. retry lets one failure through and rethrows on the
			// next: attempts 0 passes and becomes 1, then 1 >= 1 throws. So at most one retry
			// happens before the error reaches the error listener.
			private int attempts = 0;

			@Override
			public int getCurrentTimeout() {
				return 7500;
			}

			@Override
			public int getCurrentRetryCount() {
				return 1;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError {
				Log.w("Statistics", error.toString());
				if (attempts++ >= getCurrentRetryCount()) {
					throw error;
				}
			}
		});

		/* Start request */
		requestQueue.add(request);
	}

	/*
	 * UI INFLATERS / HELPERS
	 */

	private void loadResorts() {

		// Sets selectedResort to the lowest resort id of the current type, since getResorts sorts
		// ascending, then fills the season and activity spinners. For SKITUDE_STATISTIC it also
		// runs the name loader. A started loader is restarted so the new resort list is queried,
		// as initLoader would hand back the existing loader.
		if (!statisticsItemList.isEmpty()) {

			// Load resorts
			resorts = getResorts();
			if (resorts != null && !resorts.isEmpty()) {
				selectedResort = resorts.get(0);
			}

			if (selectedStatistic.equals(SKITUDE_STATISTIC)) {
				Loader resortNameLoader = this.getLoaderManager().getLoader(
						RESORT_NAME_LOADER_ID);
				if (resortNameLoader != null && resortNameLoader.isStarted()) {
					getLoaderManager().restartLoader(RESORT_NAME_LOADER_ID,
							null, this);
				} else {
					getLoaderManager().initLoader(RESORT_NAME_LOADER_ID, null,
							this);
				}
			}

			setSpinners();
		}
	}

	private void setSpinners() {

		if (!statisticsItemList.isEmpty()) {

			// Load seasons
			seasons = getSeasons();
			// Rebuilds the season and activity adapters for the current key and attaches new
			// listeners. The season choice drives the activities.
			seasonsSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, seasons);
			seasonsSpinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Check if should hide spinner
			if (seasonsSpinnerAdapter.isEmpty()) {
				currentSeasonSpinner.setVisibility(View.INVISIBLE);
			} else {
				currentSeasonSpinner.setVisibility(View.VISIBLE);
			}

			currentSeasonSpinner.setAdapter(seasonsSpinnerAdapter);
			currentSeasonSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							if (seasons != null) {
								// The position indexes seasons directly, because the adapter was
								// built from that same list. The all-seasons label maps back to
								// the id "0" that the items carry.
								selectedSeason = seasons.get(position);
								if (selectedSeason.equals(res
										.getString(R.string.LAB_ALL_SEASONS))) {
									selectedSeason = "0";
								}

								// Activities are rebuilt for the new season before the lookup,
								// since getStatistics needs an activity that exists under that
								// season.
								updateActivitiesSpinner();

								StatisticsItem stats = getStatistics();
								if (stats != null) {
									inflateStatisticsList(stats);
								}

							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// Update activities
			activities = getActivities();

			/* translate the activities */
			ArrayList<String> translatedActivities = translateActivities(activities);

			activitySpinnerAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, translatedActivities);
			activitySpinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Visibility is not set here; updateActivitiesSpinner sets it when the season listener
			// runs.
			currentActivitySpinner.setAdapter(activitySpinnerAdapter);
			currentActivitySpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							if (activities != null) {
								// Reads the raw type from activities, not the translated adapter
								// text; translateActivities keeps one entry per activity in the
								// same order, so positions match.
								selectedActivity = activities.get(position);

								StatisticsItem stats = getStatistics();
								if (stats != null) {
									inflateStatisticsList(stats);
								}

							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			// Selects the second season entry when there is one, else the first. The listener is
			// already attached, so the selection fills the activities and the list.
			currentSeasonSpinner.setSelection(seasons.size() > 1 ? 1 : 0, true);
		}
	}

	/**
	 * Refills the existing adapter in place and selects the first season. seasons.get(0) requires
	 * at least one season for the new resort or it throws. Only the resort listener calls this.
	 */
	private void updateSeasonsSpinner() {
		// Update seasons
		seasons = getSeasons();
		seasonsSpinnerAdapter.clear();
		seasonsSpinnerAdapter.addAll(seasons);
		selectedSeason = seasons.get(0);
		if (selectedSeason.equals(res.getString(R.string.LAB_ALL_SEASONS))) {
			selectedSeason = "0";
		}

		/* Check if should hide spinner */
		if (seasonsSpinnerAdapter.isEmpty()) {
			currentSeasonSpinner.setVisibility(View.INVISIBLE);
		} else {
			currentSeasonSpinner.setVisibility(View.VISIBLE);
		}
	}

	private void updateActivitiesSpinner() {

		// Update activities
		activities = getActivities();

		/* translate the activities */
		ArrayList<String> translatedActivities = translateActivities(activities);

		activitySpinnerAdapter.clear();
		activitySpinnerAdapter.addAll(translatedActivities);
		// With no activity for the key, selectedActivity keeps its old value, so getStatistics
		// usually finds no match and the list is left as it was.
		if (activities != null && activities.size() > 0) {
			selectedActivity = activities.get(0);
		}

		// Check if should hide spinner
		if (activitySpinnerAdapter.isEmpty()) {
			currentActivitySpinner.setVisibility(View.INVISIBLE);
		} else {
			currentActivitySpinner.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Looks up a string resource named TRACK_TYPE_ plus the upper-cased type and falls back to the
	 * raw text when getIdentifier returns 0; either way the first character is upper-cased.
	 * Example: "ski" with no such resource gives "Ski". toUpperCase uses the default locale, hence
	 * the lint suppression.
	 */
	@SuppressLint("DefaultLocale")
	private ArrayList<String> translateActivities(ArrayList<String> activities) {

		/* activities */
		ArrayList<String> translatedActivities = new ArrayList<String>();
		for (String activity : activities) {
			int activityResId = resources.getIdentifier("TRACK_TYPE_"
					+ activity.toUpperCase(), "string", getActivity()
					.getPackageName());
			String translatedActivity = "";
			if (activityResId != 0) {
				translatedActivity = resources.getString(activityResId);
			} else {
				translatedActivity = activity;
			}

			// capitalize
			if (!translatedActivity.isEmpty()) {
				translatedActivity = translatedActivity.substring(0, 1)
						.toUpperCase() + translatedActivity.substring(1);
			}
			translatedActivities.add(translatedActivity);
		}
		return translatedActivities;
	}

	private void inflateStatisticsList(StatisticsItem stats) {

		// Clearing the adapter first means a null stats leaves an empty list with the no-data text
		// shown.
		currentListView.setAdapter(null);
		ArrayList<StatisticsViewItem> statisticsViewItems = new ArrayList<StatisticsViewItem>();

		// #statistics

		if (stats != null) {

			// Track, day, distance, speed and descent rows are always added. The time, height,
			// ascent and ascent/descent distance rows are skipped when their value is 0. So any
			// non-null stats yields at least eight rows and hides the no-data text.
			statisticsViewItems.add(new StatisticsViewItem(
					R.string.SN_labDescensosGravados, String.valueOf(stats
							.getTracksDifferent()),
					R.drawable.icon_numtracks));

			statisticsViewItems.add(new StatisticsViewItem(
					R.string.SN_labDiasEsquiados, String.valueOf(stats
							.getDaysDifferent()), R.drawable.icon_date));

			if (stats.getTimeTotal() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.SN_labTiempoEsquiado,
						DateAndTimeHelper.getLongTime(Long.valueOf(stats
								.getTimeTotal())),
						R.drawable.icon_time));

			if (stats.getTimeMean() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.SN_labTiempoMedioEsquiado,
						DateAndTimeHelper.getLongTime(Long.valueOf(stats
								.getTimeMean())), R.drawable.icon_time));

			statisticsViewItems.add(new StatisticsViewItem(
					R.string.SN_labDistanciaEsquiada,
					String.valueOf(UnitConverter
							.getMetersAndKilometersFromDistance(stats
									.getDistanceTotal())),
					R.drawable.icon_distance));

			statisticsViewItems
					.add(new StatisticsViewItem(
							R.string.SN_labDistanciaMediaEsquiada, String
									.valueOf(UnitConverter
											.getMetersAndKilometersFromDistance(stats
													.getDistanceMean())),
							R.drawable.icon_distance));

			statisticsViewItems.add(new StatisticsViewItem(
					R.string.SN_labVelocidadMaxima, String
							.valueOf(UnitConverter.getSpeedInKmPerHour(stats
									.getSpeedMax())), R.drawable.icon_speedmax));

			statisticsViewItems.add(new StatisticsViewItem(
					R.string.SN_labVelocidadMedia, String.valueOf(UnitConverter
							.getSpeedInKmPerHour(stats.getSpeedMean())),
					R.drawable.icon_speed));

			// Height and ascent values are joined with " m" as plain numbers, unlike the distance
			// and speed rows, which go through UnitConverter.
			if (stats.getHeightMax() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.max_height, String.valueOf(stats
								.getHeightMax() + " m"),
						R.drawable.icon_heightmax));

			if (stats.getHeightMin() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.min_height, String.valueOf(stats
								.getHeightMin() + " m"),
						R.drawable.icon_heightmin));

			if (stats.getAscentTotal() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.height_diff_pos, String.valueOf(stats
								.getAscentTotal() + " m"),
						R.drawable.icon_droppos));

			if (stats.getAscentMean() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.LAB_STATISTIC_ASCENT_MEAN, String
								.valueOf(stats.getAscentMean() + " m"),
						R.drawable.icon_droppos));

			statisticsViewItems.add(new StatisticsViewItem(
					R.string.height_diff_neg, String.valueOf(stats
							.getDescentTotal() + " m"), R.drawable.icon_dropneg));

			statisticsViewItems.add(new StatisticsViewItem(
					R.string.LAB_STATISTIC_DESCENT_MEAN, String.valueOf(stats
							.getDescentMean() + " m"), R.drawable.icon_dropneg));

			if (stats.getDistanceAscentTotal() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.distance_pos, String.valueOf(stats
								.getDistanceAscentTotal() + " m"),
						R.drawable.icon_droppos));

			if (stats.getDistanceDescentTotal() != 0)
				statisticsViewItems.add(new StatisticsViewItem(
						R.string.distance_neg, String.valueOf(stats
								.getDistanceDescentTotal() + " m"),
						R.drawable.icon_dropneg));

			currentListView.setAdapter(new StatisticsAdapter(getActivity(),
					R.layout.list_item_statistics, statisticsViewItems));
		}

		if (statisticsViewItems.isEmpty()) {
			view.findViewById(R.id.no_data_text).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.no_data_text).setVisibility(View.GONE);
		}
	}

	/*
	 * GETTERS
	 */

	private StatisticsItem getStatistics() {

		// The first item matching type, season, resort and activity wins.
		for (StatisticsItem item : statisticsItemList) {
			if (item.getStatisticsType().equals(selectedStatistic)
					&& item.getSeasonId().equals(selectedSeason)
					&& item.getResortId() == selectedResort
					&& item.getActivityType().equals(selectedActivity)) {
				return item;
			}
		}

		// Null means no item fits the current key. The spinner and tab callers then skip
		// redrawing; only the response path shows the no-data text.
		return null;
	}

	/**
	 * Collects distinct season ids of the current type, limited to selectedResort only for
	 * APP_STATISTIC. A "0" is swapped for the all-seasons label only if it was inserted last. The
	 * list is then sorted descending as strings: inserted "2014", "2016", "2015" become "2016",
	 * "2015", "2014".
	 */
	private ArrayList<String> getSeasons() {

		ArrayList<String> seasons = new ArrayList<String>();

		for (StatisticsItem statsItem : statisticsItemList) {
			if (statsItem.getStatisticsType().equals(selectedStatistic)) {

				if (selectedStatistic.equals(SKITUDE_STATISTIC)
						|| (selectedStatistic.equals(APP_STATISTIC) && statsItem
								.getResortId() == selectedResort)) {
					String seasonId = statsItem.getSeasonId();
					if (!seasons.contains(seasonId)) {
						seasons.add(seasonId);
					}
				}
			}
		}

		if (seasons != null && seasons.size() > 0) {
			if (seasons.get(seasons.size() - 1).equals("0")) {
				seasons.remove(seasons.size() - 1);
				seasons.add(getString(R.string.LAB_ALL_SEASONS));
			}

			Collections.sort(seasons);
			Collections.reverse(seasons);
		}
		return seasons;
	}

	/**
	 * Distinct activity types in first-seen order for the current key; the list is empty when the
	 * season has no items for the selected resort.
	 */
	private ArrayList<String> getActivities() {

		ArrayList<String> activities = new ArrayList<String>();

		for (StatisticsItem statsItem : statisticsItemList) {
			// As in getStatistics(), activities are filtered by type, resort and season.
			if (statsItem.getStatisticsType().equals(selectedStatistic)
					&& statsItem.getResortId() == selectedResort
					&& statsItem.getSeasonId().equals(selectedSeason)) {
				String activityType = statsItem.getActivityType();
				if (!activities.contains(activityType)) {
					activities.add(activityType);
				}
			}
		}

		return activities;
	}

	/**
	 * Distinct resort ids of the current type, in ascending order. The loader query's ORDER BY _id
	 * returns names in this same order, which the resort spinner positions depend on.
	 */
	private ArrayList<Integer> getResorts() {

		ArrayList<Integer> resorts = new ArrayList<Integer>();

		for (StatisticsItem statsItem : statisticsItemList) {
			if (statsItem.getStatisticsType().equals(selectedStatistic)) {
				int resortId = statsItem.getResortId();
				if (!resorts.contains(resortId)) {
					resorts.add(resortId);
				}
			}
		}

		Collections.sort(resorts);
		return resorts;
	}

	/*
	 * Loaders
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The progress bar stays visible until onLoadFinished hides it.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// Stays null when there are no resorts or the Resorts_data table is missing. Otherwise the
		// ids are joined into an IN list, e.g. [0, 12, 45] gives "0,12,45". The ids are ints, so
		// only digits and commas enter the SQL.
		SQLiteCursorLoader loader = null;

		DataBaseHelperSkitudeData skitudeDatabase = DataBaseHelperSkitudeData
				.getInstance(getActivity().getApplicationContext());

		if (resorts != null && !resorts.isEmpty()
				&& skitudeDatabase.existTableInSkitudeData("Resorts_data")) {
			String stringResorts = "";
			for (int i = 0; i < resorts.size(); i++) {
				stringResorts += String.valueOf(resorts.get(i));

				if (i != resorts.size() - 1) {
					stringResorts += ",";
				}
			}

			loader = new SQLiteCursorLoader(getActivity(), skitudeDatabase,
					"SELECT * FROM Resorts_data WHERE _id in ("
							+ stringResorts + ") ORDER BY _id", null);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Only SKITUDE_STATISTIC uses resort names; for APP_STATISTIC the cursor is ignored.
		if (!selectedStatistic.equals(APP_STATISTIC)) {
			/* Generate names and add all to the resorts array */
			ArrayList<String> resortsNames = new ArrayList<String>();

			// Id 0 is shown with the generic all label instead of a database name.
			if (resorts != null && !resorts.isEmpty()) {
				// add "ALL" text
				for (int resortId : resorts) {
					if (resortId == 0) {
						resortsNames.add(getString(R.string.LAB_ALL));
					}
				}
			}

			// Rows come in _id order, the same order as resorts. Names line up with resort ids for
			// the listener below as long as each other id has exactly one row.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				do {
					@SuppressWarnings("unused")
					int resortId = cursor.getInt(cursor
							.getColumnIndex("_id"));

					String resortName = cursor.getString(cursor
							.getColumnIndex("name"));

					resortsNames.add(resortName);

				} while (cursor.moveToNext());
			}

			resortsSpinnerAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, resortsNames);

			resortsSpinnerAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// With zero or one entry there is nothing to choose, so the spinner is removed with
			// GONE.
			if (resortsSpinnerAdapter.isEmpty()
					|| resortsSpinnerAdapter.getCount() == 1) {
				resortSpinner.setVisibility(View.GONE);
			} else {
				resortSpinner.setVisibility(View.VISIBLE);
			}

			resortSpinner.setAdapter(resortsSpinnerAdapter);
			resortSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							if (resorts != null) {
								// Maps the position straight back into resorts, so the name list
								// must keep the same order and length as resorts.
								selectedResort = resorts.get(position);

								// The seasons spinner resets the season to its first entry; the
								// activities are then rebuilt for that season.
								updateSeasonsSpinner();
								updateActivitiesSpinner();

								StatisticsItem stats = getStatistics();
								if (stats != null) {
									inflateStatisticsList(stats);
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			// The bar is hidden only in this branch, after the names are bound.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onStart() {
		super.onStart();
		// A statistics request cancelled in onStop() before its response is sent again.
		if (request != null && request.isCanceled()) {
			getUserStatisticsData(getArguments().getInt("userId"));
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The dialog is dismissed allowing state loss, because instance state may already be saved
		// when onStop runs, and a plain dismiss could then throw.
		if (dialogCarrega != null && dialogCarrega.isAdded()) {
			dialogCarrega.dismissAllowingStateLoss();
		}
		// The filter accepts only the statistics request; other requests on this queue go on.
		// No callback then reaches a stopped fragment.
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return request == Statistics.this.request;
			}
		});
	}

}
