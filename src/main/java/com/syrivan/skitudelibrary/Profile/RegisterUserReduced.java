/*
 * Finishes an account registration: the email and password come from the fragment arguments and
 * the user types a username. The availability button posts that username to a check endpoint and
 * marks the field with an icon. The register button checks for an empty username, connectivity and
 * the conditions checkbox, then posts the registration in an AsyncTask. On success it stores the
 * accepted conditions id and calls checkLogin, which logs in through Volley, saves the session in
 * shared preferences, starts avatar and push-id uploads, and restarts MainActivity. Registration
 * errors reported by the server are mapped to localized alert messages.
 */
package com.syrivan.skitudelibrary.Profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PhotoHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.syrivan.skitudelibrary.WebviewGeneral;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserReduced extends SkitudeFragment {

	private View view;
	private RequestQueue requestQueue;
	/**
	 * Mail and password are filled from the arguments in onCreateView, and the username only on a
	 * register click; checkLogin reads the username and password fields, so it depends on a
	 * register click having set them first.
	 */
	private String R_user_value = "", R_mail_value = "", R_pass_value = "";
	/**
	 * Used only by checkLogin; the registration AsyncTask declares its own dialogCarrega that
	 * shadows this field.
	 */
	ProgressDialog dialogCarrega;
	Bundle bundle;
	CheckBox checkBox;
	SharedPreferences defaultSharedPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so the registration task can read the stored profile name, surname,
		// gender and birthday later.
		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.register_user_reduced, container, false);
		bundle = getArguments();
		getActivity().setTitle(getString(R.string.LAB_MYSKITUDE));

		// The fragment must be created with arguments; without them bundle is null and these calls
		// throw.
		R_mail_value = bundle.getString("email");
		R_pass_value = bundle.getString("pass");

		requestQueue = VolleyHelper.getInstance().getRequestQueue();
		requestQueue.start();

		checkBox = (CheckBox) view.findViewById(R.id.checkBoxCondicions);
		LinearLayout layoutConditions = (LinearLayout) view.findViewById(R.id.layout_conditions);

		// Mostrem el layout només si el nom de l'apk no és el de Grandvalira
		if (res.getString(R.string.legal_name).equals("Grandvalira")) {
			// Pre-checking the box lets the register click pass the conditions check with the
			// layout hidden.
			layoutConditions.setVisibility(View.GONE);
			checkBox.setError(null);
			checkBox.setChecked(true);
		}

		LinearLayout button_checkAvail = (LinearLayout) view.findViewById(R.id.check_avail_button);
		button_checkAvail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String uNameProposal = ((EditText) view.findViewById(R.id.R_user)).getText().toString().trim();
				// The trimmed proposal needs at least four characters; "abc" only shows the
				// short-name toast and sends nothing.
				if (uNameProposal.length() > 3) {
					checkUserInServer(uNameProposal);
				} else
					Toast.makeText(getActivity(), getString(R.string.ERR_NAME_SHORT), Toast.LENGTH_SHORT).show();
			}
		});

		// Looks up the same checkbox again; this listener only clears the error set when
		// registration was refused, once the user ticks the box.
		checkBox = (CheckBox) view.findViewById(R.id.checkBoxCondicions);
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (checkBox.isChecked()) {
					checkBox.setError(null);
				}
			}
		});

		LinearLayout button_register = (LinearLayout) view.findViewById(R.id.register_button);
		button_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Kept in the field because checkLogin later sends this same value as the login
				// userid.
				R_user_value = ((EditText) view.findViewById(R.id.R_user)).getText().toString().trim();

				// An empty username only shows an alert whose OK button does nothing; no request
				// is made.
				if (R_user_value.isEmpty()) {
					AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
					adb.setTitle(R.string.lru_alerttitle);
					adb.setMessage(getString(R.string.rue_user) + " \n");
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					adb.show();
				} else if (Utils.isInternetActive(getActivity())) {
					if (checkBox.isChecked()) {

						new AsyncTask<Integer, Integer, Boolean>() {
							ProgressDialog dialogCarrega;
							JSONObject jsonRegister = null;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								dialogCarrega = new ProgressDialog();
								dialogCarrega.show(mainFM, "fragment_edit_name");
							}

							@Override
							protected Boolean doInBackground(Integer... args) {

								Activity a = getActivity();
								// If the fragment is detached, no request is sent and jsonRegister
								// stays null, which onPostExecute turns into the unexpected-error
								// alert.
								if (a != null) {
									ContentValues args_json = new ContentValues();
									args_json.put("username", R_user_value);
									args_json.put("email", R_mail_value);
									args_json.put("password", R_pass_value);
									args_json.put("AppId", String.valueOf(Globalvariables.getIdResort()));
									args_json.put("AppIdCorrect", a.getPackageName());
									args_json.put("groups", "1,1");
									args_json.put("lang", Utils.getLang(a));

									// Unset profile preferences are sent as empty strings.
									args_json.put("name", defaultSharedPrefs.getString("profile_settings_name", ""));
									args_json.put("surname", defaultSharedPrefs.getString("profile_settings_surname", ""));
									args_json.put("gender", defaultSharedPrefs.getString("profile_settings_gender", ""));
									args_json.put("birthday", defaultSharedPrefs.getString("profile_settings_birthday", ""));

									jsonRegister = HTTPFunctions.makePostUrlRequestJsonObjectRegister(
											"https://data.skitude.com/users/registerUser.php?", args_json, a);
								}
								// Always returns true; onPostExecute ignores the value and
								// inspects jsonRegister instead.
								return true;
							}

							@Override
							protected void onPostExecute(Boolean params) {
								dialogCarrega.dismissAllowingStateLoss();
								String response = "";
								String message = "";
								// A null jsonRegister throws NullPointerException and a missing
								// key throws JSONException; both are caught, and the strings keep
								// whatever they held, so with no response the result is "" and the
								// success branch is skipped.
								try {
									response = jsonRegister.getString("result");
									message = jsonRegister.getString("message");
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (NullPointerException n) {
									n.printStackTrace();
								}

								// The success path runs even if the fragment is no longer active;
								// only the error alert checks isFragmentActive.
								if (response.equals("success")) {
									// Saving already accepted usage conditions, once registered user do not need to accept.
									SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
									editor.putString("usageConditionsSkitudeId", Globalvariables.getSkitudeUsageConditionsId());
									editor.apply();
									Globalvariables.setMustShowSkitudeUsageConditions(false);

									// Si es el resort de Grandvalira (id_certificados -> "16")
									String certificates = SharedPreferencesHelper.getInstance(context).getString("id_certificados", "1");
									// A missing "id_certificados" key yields the default "1", so
									// the login type falls back to "facebook".
									if (certificates.equals("16")) {
										checkLogin("grandvalira");
									} else {
										checkLogin("facebook");
									}
								} else if (isFragmentActive) {
									int messageString;
									// Any message not listed, including the empty one left after a
									// parse failure, shows the generic unexpected-error alert.
									if (message.equals("nousername")) {
										messageString = R.string.MSG_ALERT_NOUSERNAME;
									} else if (message.equals("noname")) {
										messageString = R.string.MSG_ALERT_NONAME;
									} else if (message.equals("noemail")) {
										messageString = R.string.MSG_ALERT_NOEMAIL;
									} else if (message.equals("nopassword")) {
										messageString = R.string.MSG_ALERT_NOPASSWORD;
									} else if (message.equals("emailnomatch")) {
										messageString = R.string.MSG_ALERT_EMAILNOMATCH;
									} else if (message.equals("passwordnomatch")) {
										messageString = R.string.MSG_ALERT_PASSWORDNOMATCH;
									} else if (message.equals("alreadyexistsemail")) {
										messageString = R.string.ERR_EMAIL_ALREADY_EXISTS;
									} else if (message.equals("alreadyexistsusername")) {
										messageString = R.string.ERR_USER_NAME_ALREADY_EXISTS;
									} else {
										messageString = R.string.MSG_ALERT_UNEXPECTED;
									}

									showAlertDialog(0, messageString, R.string.LAB_OK, 0, true);
								}
							}
						}.execute();

					} else {
						// Besides the alert, the checkbox keeps an error marker until its own
						// click listener clears it when ticked.
						showAlertDialog(0, R.string.MSG_REGISTRY_CONDITIONS_NOT_ACCEPTED, R.string.LAB_OK, 0, true);
						checkBox.setError(getString(R.string.MSG_REGISTRY_CONDITIONS_NOT_ACCEPTED));
					}
				} else {
					showAlertDialog(0, R.string.ERR_NO_INTERNET_REGISTER, R.string.LAB_OK, 0, true);
				}
			}
		});

		// ********* USAGE CONDITIONS *********//
		TextView usagepolicy = (TextView) view.findViewById(R.id.textView_usagepolicy);
		SpannableString content = new SpannableString(getString(R.string.LAB_SKITUDE_CONDITIONS));
		// The underline spans the whole label, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		usagepolicy.setText(content);

		usagepolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebviewGeneral fragmentPrivacyPolicy = new WebviewGeneral();
				Bundle bUsageConditions = new Bundle();
				String urlLegalConditions = getPolicy();

				bUsageConditions.putString("url", urlLegalConditions);
				bUsageConditions.putString("title",
						getActivity().getResources().getString(R.string.LAB_SETTINGS_ITEM_LEGAL_SKITUDE));

				FragmentTransaction ft = mainFM.beginTransaction();
				fragmentPrivacyPolicy.setArguments(bUsageConditions);
				ft.replace(R.id.main_container, fragmentPrivacyPolicy);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		return view;
	}

	/**
	 * Takes the stored usage-conditions URL as a String.format pattern and substitutes the current
	 * language code into it; if the pattern has no format specifier, the language is ignored.
	 */
	public String getPolicy() {
		String lang = Utils.getLang(FacebookSdk.getApplicationContext());
		return String.format(
				SharedPreferencesHelper.getInstance(context).getString("usageConditionsSkitudeURL", ""), lang);
	}

	/**
	 * Returns its argument at once; the availability answer arrives later, on the main thread, in
	 * onPostExecute.
	 */
	private String checkUserInServer(final String username) {

		new AsyncTask<Integer, Integer, Boolean>() {
			JSONObject checkUserName;

			protected Boolean doInBackground(Integer... args) {

				ContentValues args_json = new ContentValues();
				args_json.put("username", username);

				checkUserName = HTTPFunctions.makePostUrlRequestJsonObject("https://data.skitude.com/users/checkUser.php",
						args_json, getActivity());
				return true;
			}

			protected void onPostExecute(Boolean params) {
				// Nothing is shown when the fragment is inactive or the request returned null; a
				// "result" of "error" means taken, and any other result marks the name as
				// available.
				if (isFragmentActive && checkUserName != null) {
					try {
						ImageView userAvailImage = (ImageView) view.findViewById(R.id.ImageViewUsername);
						TextView userNotAvailText = (TextView) view.findViewById(R.id.usernotavailable);
						if (checkUserName.getString("result").equals("error")) {
							showAlertDialog(0, R.string.ERR_USER_NAME_ALREADY_EXISTS, R.string.LAB_OK, 0, true);
							userAvailImage.setImageResource(R.drawable.icon_error);
							userNotAvailText.setText(R.string.ERR_USER_NAME_ALREADY_EXISTS);
						} else {
							userAvailImage.setImageResource(R.drawable.icon_available);
							userNotAvailText.setText("");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
		return username;
	}

	/**
	 * Called only after a successful registration; shows a progress dialog and posts the stored
	 * username and password with the given login type, and the listeners below handle the
	 * response.
	 */
	protected void checkLogin(final String loginType) {

		dialogCarrega = new ProgressDialog();
		dialogCarrega.show(mainFM, "fragment_dialog");

		Map<String, String> params = new HashMap<>();
		params.put("userid", R_user_value);
		params.put("password", R_pass_value);
		params.put("lang", Utils.getLang(getActivity()));
		params.put("loginType", loginType);
		params.put("AppId", getActivity().getPackageName());

		VolleyRequestHelper request = new VolleyRequestHelper(Request.Method.POST,
				"https://data.skitude.com/users/loginUserFB.php", params, new Response.Listener<JSONObject>() {

					String username = "";

					@Override
					public void onResponse(JSONObject jsonResponse) {

						// The isAdded check avoids dismissing a dialog that was never attached or
						// is already gone.
						if (dialogCarrega != null && dialogCarrega.isAdded())
							dialogCarrega.dismissAllowingStateLoss();
						try {
							String response = jsonResponse.getString("result");
							if (response.equals("success")) {
								username = jsonResponse.getString("username");
								SharedPreferences.Editor editor = SharedPreferencesHelper
										.getInstance(getActivity().getApplicationContext()).getEditor();
								editor.putString("username", username);
								editor.putString("sessionid", jsonResponse.getString("sessionid"));
								editor.putString("fullname", jsonResponse.getString("fullname"));
								// The saved password is removed once a session id is stored;
								// commit writes synchronously, so the preferences are saved before
								// the activity is restarted below.
								editor.remove("pass");
								editor.commit();

								// In case of there is not already added when registrating the user
								if (!Globalvariables.getFacebookAvatarUrl().isEmpty()) {
									new Thread(new Runnable() {

										@Override
										public void run() {
											Bitmap facebookImage = PhotoHelper.getBitmapFromUrlImage(Globalvariables
													.getFacebookAvatarUrl());
											if (facebookImage != null) {
												PhotoHelper.guardarImatgePerfil(facebookImage,
														StorageHelper.getInternalStorageDirectory(context), "/avatar_"
																+ username + ".jpg");

												HashMap<String, String> photoData = new HashMap<String, String>();
												photoData.put("path",
														StorageHelper.getInternalStorageDirectory(context) + "/avatar_"
																+ username + ".jpg");
												UploadQueue.getInstance().addOperation(activity, "avatar", photoData,
														"" + System.currentTimeMillis() / 1000);
											}
										}
									}).start();

								}

								// Obtenim el Registration_id i l'enviem al backend
								new Thread(new Runnable() {

									@Override
									public void run() {
										// Runs on its own thread so that getting and sending the
										// registration id stays off the main thread.
										String regId = SkitudeApplication.getInstance().getRegistrationId(activity);
										SkitudeApplication.getInstance().sendRegistrationIdToBackend(regId);
									}
								}).start();

								Toast.makeText(getActivity(), getString(R.string.l_success) + ", " + username,
										Toast.LENGTH_LONG).show();
								// Obre el perfil una vegada fet el login
								Bundle bundleTimeLineLocalProfile = new Bundle();
								bundleTimeLineLocalProfile.putBoolean("isContentLocal", true);
								bundleTimeLineLocalProfile.putBoolean("isProfileView", true);

								// MainActivity is restarted with flags asking it to open the local
								// profile view; finishAffinity then closes this activity and those
								// below it in the task.
								Intent intent = new Intent(getActivity(), MainActivity.class);
								intent.putExtras(bundleTimeLineLocalProfile);
								startActivity(intent);
								getActivity().finishAffinity();
							}
							// Problemes
							else if (response.equals("error")) {
								if (isFragmentActive) {
									Toast.makeText(getActivity(), getString(R.string.MSG_REGISTER_OK),
											Toast.LENGTH_SHORT).show();

									LoginUser fragmentRegister = new LoginUser();
									FragmentTransaction ft = mainFM.beginTransaction();
									ft.replace(R.id.main_container, fragmentRegister);
									ft.commitAllowingStateLoss();
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures only dismiss the dialog and log the error; the user
						// gets no message.
						if (isFragmentActive && dialogCarrega != null)
							dialogCarrega.dismiss();
						Log.i("Facebook", "error: " + error.toString());
					}
				});

		// Each attempt times out after 7500 ms. After the first failure retry raises attempts to
		// 1, which does not exceed 1, so the request is sent again; after the second failure
		// attempts becomes 2 and the error is rethrown, so at most two attempts are made.
		request.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return 7500;
			}

			@Override
			public int getCurrentRetryCount() {
				return 1;
			}

			private int attempts = 0;

			@Override
			public void retry(VolleyError error) throws VolleyError {
				if (++attempts > getCurrentRetryCount())
					throw error;
			}
		});
		requestQueue.add(request);
	};
}
