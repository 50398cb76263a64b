/*
 * Shows the welcome pager and offers three ways in: the app's own login and registration screens,
 * opened by fragment transactions, and a Facebook login button. When Facebook login succeeds, a
 * Graph request reads the profile, saves it to the default preferences and posts the email to the
 * server through checkEmailInServer. Depending on the reply, that call either opens the reduced
 * registration screen or passes the matched user name to checkLoginFB. checkLoginFB posts the
 * login, stores the session, starts threads for the avatar and push registration, and restarts
 * MainActivity. checkEmailInServer must run first, because it sets the password and loginType
 * fields that checkLoginFB sends; both calls reuse the dialog field for their progress dialog.
 */
package com.syrivan.skitudelibrary.Profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PhotoHelper;
import com.syrivan.skitudelibrary.Helpers.ProfileHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsSkitudeActivity;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.syrivan.skitudelibrary.Welcome.WelcomePagerAdapter;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeSkitude extends SkitudeFragment {

	/**
	 * Receives the activity results forwarded by onActivityResult and routes them to the Facebook
	 * callback registered in onCreateView.
	 */
	private CallbackManager callbackManager;
	LoginButton authButton;
	private VolleyHelper volleyHelper;
	private RequestQueue requestQueue;
	ProgressDialog dialog;
	SharedPreferences defaultSharedPrefs;
	/**
	 * Fragment arguments, read once in onCreate; when they are null, every login button stays
	 * visible.
	 */
	Bundle bundle;
	private String TAG = "LoginUser";
	/**
	 * Set to "facebook" by checkEmailInServer and sent by checkLoginFB as the loginType parameter.
	 */
	protected String loginType = "";
	protected String email = "";
	/**
	 * Holds the server user name after a successful checkLoginFB; it names the avatar file and
	 * appears in the welcome toast.
	 */
	protected String username = "";
	/**
	 * Base64 form of the Facebook id, set in checkEmailInServer before checkLoginFB sends it.
	 */
	protected String password = "";
	View view;
	public Resources resources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both server requests on this screen go through the shared Volley queue taken here.
		this.volleyHelper = VolleyHelper.getInstance();
		requestQueue = volleyHelper.getRequestQueue();
		defaultSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.welcome_skitude, container, false);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new WelcomePagerAdapter(getActivity()));
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view
				.findViewById(R.id.indicator);
		titleIndicator.setViewPager(viewPager);
		final Button botoLogin = (Button) view
				.findViewById(R.id.button_login_skitude);
		final Button botoRegister = (Button) view
				.findViewById(R.id.button_register_skitude);
		final Button botoStart = (Button) view.findViewById(R.id.button_start);

		// LoginButton launches the Facebook activity through a support Fragment, so the wrapper
		// forwards that launch to this native fragment, and its onActivityResult then feeds
		// callbackManager.
		authButton = (LoginButton) view.findViewById(R.id.authButton);
		authButton.setFragment(new NativeFragmentWrapper(this));
		authButton.setReadPermissions(Arrays.asList("public_profile", "email",
				"user_birthday"));
		callbackManager = CallbackManager.Factory.create();
		resources = getResources();
		getActivity().setTitle(getString(R.string.LAB_MYSKITUDE));
		authButton.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult loginResult) {
						Log.i("Facebook",
								"LoginResult" + loginResult.toString());

						// A second, asynchronous Graph call uses the token just granted to fetch
						// the fields listed in the parameters below.
						final GraphRequest request = GraphRequest
								.newMeRequest(loginResult.getAccessToken(),
										new GraphRequest.GraphJSONObjectCallback() {
											@Override
											public void onCompleted(
													JSONObject me,
													GraphResponse response) {
												Log.i("Facebook", "response: "
														+ response.toString());
												// On a Graph error only a toast is shown, and the
												// Facebook session is not logged out.
												if (response.getError() != null) {
													Toast.makeText(getActivity(),
															response.getError().toString(),
															Toast.LENGTH_SHORT).show();
												} else {
													Log.i("Facebook", "me: "
															+ me.toString());
													String email = me
															.optString("email");
													String idfb = me
															.optString("id");
													// Facebook sends MM/dd/yyyy; the slashes become
													// dashes and the first two parts swap, so 12/31/1990
													// becomes 31-12-1990. Any value with fewer than
													// three parts is stored as empty.
													String birthdayString = me
															.optString(
																	"birthday",
																	"").replaceAll(
																	"/", "-"); // MM/dd/yyyy
													String[] dateSplit = birthdayString
															.split("-");
													if (dateSplit.length >= 3) {
														birthdayString = dateSplit[1]
																+ "-"
																+ dateSplit[0]
																+ "-"
																+ dateSplit[2]; // dd-MM-yyyy
													} else {
														birthdayString = "";
													}

													// A missing is_silhouette value parses as false, so
													// the URL is kept in that case too; checkLoginFB
													// downloads it only when no local avatar exists.
													if (me.has("picture")) {
														boolean silhouette = Boolean
																.parseBoolean(me.optJSONObject(
																		"picture")
                                                                        .optJSONObject(
																				"data")
                                                                        .optString(
																				"is_silhouette"));
														if (!silhouette) {
															// La existencia del avatar se comprueba al conocer el usuario
															{
																Globalvariables
																		.setFacebookAvatarUrl(me.optJSONObject(
																				"picture")
                                                                                .optJSONObject(
																						"data")
                                                                                .optString(
																						"url"));
															}
														}

													}

													// The profile is saved before the server check so
													// that checkLoginFB can read the names, gender and
													// birthday back from these keys; the modified time
													// is in seconds.
													SharedPreferences.Editor editor = defaultSharedPrefs
															.edit();
													editor.putString(
															"profile_settings_name",
                                                            me.optString(
																	"first_name",
																	""));
													editor.putString(
															"profile_settings_surname",
                                                            me.optString(
																	"last_name",
																	""));
													editor.putString(
															"profile_settings_gender",
                                                            me.optString(
																	"gender",
																	""));
													editor.putString(
															"profile_settings_birthday",
															birthdayString);
													editor.putBoolean(
															"profile_settings_sent",
															true);
													editor.putLong(
															"profile_settings_modified",
															System.currentTimeMillis() / 1000);

													editor.commit();
													// Without an email the server check is skipped and
													// the user stays on this screen, though the Facebook
													// session is still closed.
													if (!email.isEmpty()) {
														try {
															checkEmailInServer(
																	email,
																	idfb);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													// The Facebook session is closed once its data is
													// copied; the server login then uses the Facebook id
													// instead.
													LoginManager.getInstance()
															.logOut();
												}
											}
										});
						Bundle parameters = new Bundle();
						parameters
								.putString(
										"fields",
										"name,email,first_name,last_name,gender,timezone,birthday,picture.type(large)");
						request.setParameters(parameters);
						request.executeAsync();

					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
						Log.i("Facebook", "FacebookException" + exception);
					}
				});

		// Callers can pass loginEnabled=false to show only the start button; when the key is
		// absent it defaults to true and the login options stay.
		if (bundle != null) {
			if (bundle.getBoolean("loginEnabled", true) == false) {
				botoStart.setVisibility(View.VISIBLE);
				botoLogin.setVisibility(View.GONE);
				botoRegister.setVisibility(View.GONE);
				authButton.setVisibility(View.GONE);
			}
		}

		// Click al boton empezar
		botoStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popBackStack();

			}
		});

		// Click al boton skitude login
		botoLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loginWithSkitude();
			}
		});

		// Click al boton skitude registrar
		botoRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				registerWithSkitude();

			}
		});

		return view;
	}

	/**
	 * Replaces main_container with the registration screen and adds it to the back stack, so back
	 * returns here.
	 */
	public void registerWithSkitude() {
		RegisterUser fragmentRegister = new RegisterUser();

		FragmentTransaction ft = mainFM.beginTransaction();
		ft.replace(R.id.main_container, fragmentRegister);
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Works like registerWithSkitude but opens the login screen.
	 */
	public void loginWithSkitude() {
		LoginUser fragmentLogin = new LoginUser();
		FragmentTransaction ft = mainFM.beginTransaction();
		ft.replace(R.id.main_container, fragmentLogin);
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Facebook icon is scaled by 1.45 and truncated to int, so an icon 20 px wide gets
		// bounds 29 px wide; setCompoundDrawables uses these bounds, so they must be set first.
		float fbIconScale = 1.45F;
		Drawable drawable = getResources()
				.getDrawable(R.drawable.com_facebook_button_icon);
		drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * fbIconScale),
				(int) (drawable.getIntrinsicHeight() * fbIconScale));
		this.authButton.setCompoundDrawables(drawable, null, null, null);
		this.authButton.setCompoundDrawablePadding(getResources()
				.getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
		// Right padding is zero; left, top and bottom come from the override dimensions.
		this.authButton.setPadding(
				getResources()
						.getDimensionPixelSize(R.dimen.fb_margin_override_lr),
				getResources()
						.getDimensionPixelSize(R.dimen.fb_margin_override_top),
				0,
				getResources().getDimensionPixelSize(
						R.dimen.fb_margin_override_bottom));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The LoginButton result reaches here through NativeFragmentWrapper; without this call the
		// Facebook callback never runs.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the email is posted; pass carries the Facebook id, which is kept for the later login.
	 */
	protected void checkEmailInServer(final String email, final String pass) {
		dialog = new ProgressDialog();
		dialog.show(mainFM, "loginDialog");
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", email);

		VolleyRequestHelper req = new VolleyRequestHelper(
				Request.Method.POST,
				"https://api.service.example/users/checkUser.php",
				params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Replies that arrive while the fragment is inactive are ignored, so no
						// transaction or dialog work runs on it.
						if (isFragmentActive) {
							if (dialog != null && dialog.isVisible()) {
								dialog.dismiss();
							}
							String result = "", message = "";
							String userName = "";
							try {
								result = response.getString("result");
								message = response.getString("message");
								// Only error/alreadyexistsemail yields a user name;
								// success/notexists, any other combination or a JSON error leaves
								// it empty and leads to registration.
								if (result.equals("success")
										&& message.equals("notexists")) {
									userName = "";
								} else if (result.equals("error")
										&& message.equals("alreadyexistsemail")) {
									userName = response.getString("username");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							loginType = "facebook";
							password = Base64.encodeToString(pass.getBytes(),
									Base64.DEFAULT);

							if (userName.isEmpty()) { // No existe el email

								// The reduced registration screen gets the email and the encoded
								// id as arguments, and its tag lets it be found by name.
								RegisterUserReduced fragmentRegisterFacebook = new RegisterUserReduced();
								Bundle bundle = new Bundle();
								bundle.putString("email", email);
								bundle.putString("pass", password);
								fragmentRegisterFacebook.setArguments(bundle);
								FragmentTransaction ft = mainFM
										.beginTransaction();
								ft.replace(R.id.main_container,
										fragmentRegisterFacebook,
										"fragmentRegisterFacebook");
								ft.addToBackStack(null);
								ft.commit();
							} else {
								// Extra profile info is pushed only while the sent flag in the
								// default preferences is false.
								if (!defaultSharedPrefs.getBoolean(
										ProfileHelper.SENT_PREF, false)) {
									ProfileHelper.updateExtraInfo(
											WelcomeSkitude.this.username,
											defaultSharedPrefs, getActivity());
								}
								checkLoginFB(userName);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A network error shows Volley's error text and closes the dialog; nothing
						// else changes.
						Toast.makeText(getActivity(), error.toString(),
								Toast.LENGTH_SHORT).show();
						if (dialog != null && dialog.isVisible()) {
							dialog.dismiss();
						}
					}
				});

		// The timeout is 7500 ms and retry rethrows the error, so the first timeout or failure
		// goes straight to the error listener without a second attempt.
		req.setRetryPolicy(new RetryPolicy() {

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
				throw error;
			}
		});

		requestQueue.add(req);

	}

	/**
	 * Support Fragment that does nothing but forward startActivityForResult and onActivityResult
	 * to the native fragment it wraps.
	 */
	@SuppressLint("ValidFragment")
	public static class NativeFragmentWrapper extends Fragment {
		private final android.app.Fragment nativeFragment;

		public NativeFragmentWrapper(android.app.Fragment f) {
			nativeFragment = f;
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			nativeFragment.startActivityForResult(intent, requestCode);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			nativeFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Logs in with the user name found by checkEmailInServer, sending the password and loginType
	 * it set plus the profile values saved in the Facebook callback.
	 */
	public void checkLoginFB(String username) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", username);
		params.put("password", password);
		params.put("lang", Utils.getLang(getActivity()));
		params.put("loginType", loginType);
		params.put("AppId", getActivity().getPackageName());
		params.put("name",
				defaultSharedPrefs.getString("profile_settings_name", ""));
		params.put("surname",
				defaultSharedPrefs.getString("profile_settings_surname", ""));
		params.put("gender",
				defaultSharedPrefs.getString("profile_settings_gender", ""));
		params.put("birthday",
				defaultSharedPrefs.getString("profile_settings_birthday", ""));
		dialog = new ProgressDialog();
		dialog.show(mainFM, "loginDialog");
		VolleyRequestHelper req = new VolleyRequestHelper(
				Request.Method.POST,
				"https://api.service.example/users/loginUserFB.php",
				params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// As in checkEmailInServer, a reply that arrives while the fragment is
						// inactive is dropped.
						if (isFragmentActive) {
							if (dialog != null && dialog.isVisible()) {
								dialog.dismiss();
							}
							String result = "", sessionid = "", fullname = "";
							try {
								result = response.getString("result");
								if (result.equals("success")) {
									WelcomeSkitude.this.username = response.getString("username");
									sessionid = response.getString("sessionid");
									fullname = response.getString("fullname");
									SharedPreferences.Editor editor;
									// The session goes to the helper's preferences rather than the
									// default ones, and any stored pass entry is removed.
									editor = SharedPreferencesHelper
											.getInstance(context).getEditor();
									editor.putString("username", WelcomeSkitude.this.username);
									editor.putString("sessionid", sessionid);
									editor.putString("fullname", fullname);
									editor.remove("pass");
									editor.commit();

									// Actualizar Avatar default si existe en
									// facebook path url
									if (!Globalvariables
											.getFacebookAvatarUrl().isEmpty()
											&& !new File(StorageHelper
													.getInternalStorageDirectory(context)
													+ "/avatar_"
													+ WelcomeSkitude.this.username
													+ ".jpg").exists()) {
										Thread downloadImage = new Thread(
												new Runnable() {
													public void run() {
														Bitmap myBitmap = PhotoHelper
																.getBitmapFromUrlImage(Globalvariables
																		.getFacebookAvatarUrl());
														PhotoHelper.guardarImatgePerfil(
																myBitmap,
																StorageHelper
																		.getInternalStorageDirectory(context),
																"/avatar_"
																		+ WelcomeSkitude.this.username
																		+ ".jpg");
														final HashMap<String, String> photo = new HashMap<String, String>();
														photo.put(
																"path",
																StorageHelper
																		.getInternalStorageDirectory(context)
																		+ "/avatar_"
																		+ WelcomeSkitude.this.username
																		+ ".jpg");
														// The upload is queued with the current time in
														// seconds, as a string, as its timestamp.
														UploadQueue
																.getInstance()
																.addOperation(
																		activity,
																		"avatar",
																		photo,
																		System.currentTimeMillis()
																				/ 1000
																				+ "");
													}
												});
										downloadImage.start();
									}
									// Registro GCM
									Thread gcmWorker = new Thread(
											new Runnable() {
												public void run() {
													String regid = SkitudeApplication
															.getInstance()
															.getRegistrationId(
																	WelcomeSkitude.this.activity);
													SkitudeApplication
															.getInstance()
															.sendRegistrationIdToBackend(regid);

												}
											});
									gcmWorker.start();

									try {
										if (WelcomeSkitude.this.username
												.equals(response
														.getString("username"))) {
											Toast.makeText(
													getActivity(),
													getString(R.string.l_success)
															+ ", "
															+ WelcomeSkitude.this.username,
													Toast.LENGTH_LONG).show();

											Bundle bundleTimeLineLocalProfile = new Bundle();
											bundleTimeLineLocalProfile
													.putBoolean(
															"isContentLocal",
															true);
											bundleTimeLineLocalProfile
													.putBoolean(
															"isProfileView",
															true);

											// MainActivity opens on the local profile view, and
											// finishAffinity closes this task's activities so that
											// back does not return to the welcome flow.
											Intent nMainActivity = new Intent(
													getActivity(),
													MainActivity.class);
											nMainActivity
													.putExtras(bundleTimeLineLocalProfile);
											startActivity(nMainActivity);

											getActivity().finishAffinity();
											// Comprobamos Metadatos
											DataBaseHelperAppData dbHelper = DataBaseHelperAppData
													.getInstance(WelcomeSkitude.this.activity
															.getApplicationContext());
											dbHelper.getMetadataInfo(WelcomeSkitude.this.activity
													.getApplicationContext());
											if (Globalvariables
													.isMustShowSkitudeUsageConditions()) {
												Intent UsageConditionsSkitudeIntent = new Intent(
														WelcomeSkitude.this.activity,
														UsageConditionsSkitudeActivity.class);
												startActivity(UsageConditionsSkitudeIntent);
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								} else if (result.equals("error")) {
									// A server error shows a fixed login error message; the OK
									// button only closes the alert.
									AlertDialog.Builder adb = new AlertDialog.Builder(
											getActivity());
									adb.setTitle(R.string.lru_alerttitle);
									adb.setMessage(getString(R.string.LERR_LOGINERROR));
									adb.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											});
									adb.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.toString(),
								Toast.LENGTH_SHORT).show();
						if (dialog != null && dialog.isVisible()) {
							dialog.dismiss();
						}
					}
				});

		// Same 7500 ms policy without retries as in checkEmailInServer.
		req.setRetryPolicy(new RetryPolicy() {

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
				throw error;
			}
		});

		requestQueue.add(req);
	}
}
