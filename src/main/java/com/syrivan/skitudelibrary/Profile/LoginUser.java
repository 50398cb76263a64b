/*
 * Signs a user in to the app's account server, either with a typed user name and password or
 * through the Facebook SDK login button, and also offers a password-recovery dialog. The Facebook
 * path runs in order: button callback, Graph "me" request, checkEmailInServer, then checkLoginFB,
 * or a registration fragment if the email has no account yet. The typed path runs checkUsername
 * and then checkLogin. Both paths post to the same login endpoint, store the session in shared
 * preferences and then restart MainActivity. The loginType, username and password fields are
 * shared by both paths and are read when each request is built.
 */
package com.syrivan.skitudelibrary.Profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.syrivan.skitudelibrary.Databases.DataBaseHelperAppData;
import com.syrivan.skitudelibrary.FamilyAndFriends.FamilyAndFriends_Search;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PhotoHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyHelper;
import com.syrivan.skitudelibrary.Helpers.VolleyRequestHelper;
import com.syrivan.skitudelibrary.MainActivity;
import com.syrivan.skitudelibrary.Profile.WelcomeSkitude.NativeFragmentWrapper;
import com.syrivan.skitudelibrary.R;
import com.syrivan.skitudelibrary.SkitudeApplication;
import com.syrivan.skitudelibrary.SkitudeFragment;
import com.syrivan.skitudelibrary.UsageConditions.UsageConditionsSkitudeActivity;
import com.syrivan.skitudelibrary.Utils.HTTPFunctions;
import com.syrivan.skitudelibrary.Utils.ProgressDialog;
import com.syrivan.skitudelibrary.Utils.UploadQueue;
import com.syrivan.skitudelibrary.Utils.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUser extends SkitudeFragment{
	
	private String TAG="LoginUser";
	/**
	 * Empty for a typed login. Set to "facebook" by checkEmailInServer and never reset, so a typed
	 * login after a Facebook attempt in the same fragment sends "facebook".
	 */
	protected String loginType="";
	protected String email="";
	protected String username="";
	/**
	 * Holds either the typed password or the Base64 form of the Facebook id, depending on which
	 * path ran last.
	 */
	protected String password="";

	SharedPreferences defaultSharedPrefs;

	View view;

	/**
	 * Receives the activity result of the Facebook login and routes it to the callback registered
	 * on authButton; it is fed in onActivityResult.
	 */
	private CallbackManager callbackManager;
	LoginButton authButton;
	
	/**
	 * Progress dialog shared by checkEmailInServer and checkLoginFB; each request replaces it and
	 * dismisses it in both its success and error listeners.
	 */
	ProgressDialog dialog;

	private VolleyHelper volleyHelper;
	private RequestQueue requestQueue;

	TextInputLayout usernameWrapper;
	TextInputLayout passwordWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared Volley queue is taken once here and used by both Facebook-path requests.
		volleyHelper = VolleyHelper.getInstance();
		requestQueue = volleyHelper.getRequestQueue();

		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.login_user, container, false);


		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		// The sub-bar is hidden and the title changed only when the app_type string resource
		// matches this value.
		if(getString(R.string.app_type).equals("Skitude")){
			((LinearLayout) view.findViewById(R.id.subbar_skitude)).setVisibility(View.GONE);
			getActivity().setTitle(getString(R.string.LAB_SKITUDE_LOGIN_TITLE));
		}

		sendScreenNameToAnalytics("Skitude Profile - Login");

		EditText textUsername = (EditText)view.findViewById(R.id.getUser);
		// Typing in the field clears its error message. The wrappers are looked up a few lines
		// below, before any text change can fire.
		textUsername.addTextChangedListener(new TextValidator(textUsername) {
			@Override public void validate(TextView textView, String error) {
				usernameWrapper.setError(null);
			}
		});

		EditText textPassword = (EditText)view.findViewById(R.id.getPass);
		textPassword.addTextChangedListener(new TextValidator(textPassword) {
			@Override public void validate(TextView textView, String error) {
				passwordWrapper.setError(null);
			}
		});

		usernameWrapper = (TextInputLayout) view.findViewById(R.id.usernameWrapper);
		passwordWrapper = (TextInputLayout) view.findViewById(R.id.passWrapper);

		authButton = (LoginButton)view.findViewById(R.id.authButton);
		// The wrapper lets the SDK button start its login from this fragment, so the result comes
		// back through onActivityResult.
		authButton.setFragment(new NativeFragmentWrapper(this));
		// Requests public profile, email and birthday; the Graph request below also asks for these
		// fields.
		authButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));
		callbackManager = CallbackManager.Factory.create();
		authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
		
				Log.i("Facebook", "LoginResult" + loginResult.toString());
				// Runs only after a successful SDK login: it fetches the user's profile with the
				// new access token, and the callback drives the rest of the Facebook path.
				GraphRequest request =GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							//Override methode wordt aangeroepen bij succes
							@Override
							public void onCompleted(JSONObject me, GraphResponse response) {
								Log.i("Facebook", response.toString());

								// On a Graph error only a toast is shown, and the SDK session is
								// left logged in because logOut is only reached on the success
								// branch.
								if (response.getError() != null) {
									Toast.makeText(getActivity(), response.getError().toString(), Toast.LENGTH_SHORT).show();
								}else{

									String email = me.optString("email");
									String id = me.optString("id");

									// Slashes become dashes so a single split handles both forms,
									// e.g. "03/25/1990" becomes "03-25-1990".
									String birthday = me.optString("birthday","").replaceAll("/","-");

									// Swap the first two date fields
									String[] pieces = birthday.split("-");
									// Continuing the example, the pieces "03", "25", "1990" are
									// rebuilt as "25-03-1990". A birthday with fewer than three
									// parts, including a missing one, is stored as empty.
									if(pieces.length >= 3){
										birthday = pieces[1] + "-" + pieces[0] + "-" + pieces[2];
									}else{
										birthday = "";
									}

									// The avatar URL is kept only for a real photo, not a
									// silhouette. checkLoginFB later reads it to download and
									// upload the avatar.
									if(me.has("picture")){
										boolean silhouette = Boolean.parseBoolean(me.optJSONObject("picture")
												.optJSONObject("data").optString("is_silhouette"));
										if(!silhouette) {
											Globalvariables.setFacebookAvatarUrl(
													me.optJSONObject("picture").optJSONObject("data").optString("url"));
										}
									}

									// Profile fields are saved to the default preferences before
									// the account check, so they are written even when the server
									// call later fails.
									SharedPreferences.Editor editor = defaultSharedPrefs.edit();
									editor.putString("profile_settings_name",me.optString("first_name", ""));
									editor.putString("profile_settings_surname",me.optString("last_name", ""));
									editor.putString("profile_settings_gender",me.optString("gender", ""));
									editor.putString("profile_settings_birthday",birthday);
									editor.putBoolean("profile_settings_sent",true);
									// Stored as seconds since the epoch, not milliseconds.
									editor.putLong("profile_settings_modified", System.currentTimeMillis() / 1000);
									editor.commit();

									// Without an email the account check is skipped and nothing
									// more happens, apart from ending the SDK session.
									if (!email.isEmpty()){
										try {
											checkEmailInServer(email, id);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									// Ends the SDK session right after the profile is read. The
									// account check above only queues a request, so this runs
									// before the server replies.
									LoginManager.getInstance().logOut();
								}
							}
				});
				//Hier vraag je de velden op welke je wilt ontvangen
				Bundle parameters = new Bundle();
				// Asks for the large picture form; its nested data object supplies is_silhouette
				// and url.
				parameters.putString("fields", "name,email,first_name,last_name,gender,timezone,birthday,picture.type(large)");
				request.setParameters(parameters);
				request.executeAsync();
			}
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException e) {
				Log.i("Facebook", "FacebookException" + e);
			}

		});


		Button button_login = (Button)view.findViewById(R.id.login_button);
		button_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are read into the shared username and password fields, which
				// checkLogin later sends.
				username = ((EditText)view.findViewById(R.id.getUser)).getText().toString();
				password = ((EditText)view.findViewById(R.id.getPass)).getText().toString();
				//comprovam si hi ha internet
				if(!Utils.isInternetActive(getActivity())){
					Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET_LOGIN), Toast.LENGTH_LONG).show();
				}else{
					// checkLogin runs only when the name length check passes; the password is not
					// checked locally.
					if (checkUsername(username)) {
						checkLogin();
					}
				}
			}
		});

		TextView button_forget = (TextView)view.findViewById(R.id.button_forget);
		button_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//comprovam si hi ha internet
				if(!Utils.isInternetActive(getActivity())){
					Toast.makeText(getActivity(), getString(R.string.ERR_NO_INTERNET), Toast.LENGTH_LONG).show();
				}else{
					// The recovery dialog opens only when a connection is present; its send button
					// checks the connection again.
					dialogRestorePass();
				}
			}
		});
		
		return view;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Without this forwarding the Facebook callback registered in onCreateView would never be
		// called.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);



		 // Scales the SDK icon's bounds, e.g. an intrinsic width of 24 px gives (int) 34.8 = 34
		 // px.
		 float ICON_MAGNIFICATION = 1.45f;
		 Drawable fbicon = getResources().getDrawable(R.drawable.com_facebook_button_icon);	
		fbicon.setBounds( 0, 0, (int) (fbicon.getIntrinsicWidth() * ICON_MAGNIFICATION), (int) (fbicon.getIntrinsicHeight() * ICON_MAGNIFICATION) );
		authButton.setCompoundDrawables( fbicon, null, null, null );

		// Replaces the SDK button's default padding with dimension resources; the right padding is
		// set to zero.
		authButton.setCompoundDrawablePadding( getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding) );
		authButton.setPadding(
				 getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
				 getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
				0, getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
		);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hides the soft keyboard for each field, using that field's window token.
		EditText textUsername = (EditText)view.findViewById(R.id.getUser);
		FamilyAndFriends_Search.closeKeyboard(getActivity(), textUsername.getWindowToken());
		
		EditText textPassword = (EditText)view.findViewById(R.id.getPass);
		FamilyAndFriends_Search.closeKeyboard(getActivity(), textPassword.getWindowToken());
	}



	/**
	 * Shows a title-less dialog with an email field. The send button dismisses the dialog whether
	 * or not the request was started.
	 */
	private void dialogRestorePass(){
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.restorepass);
		Button buttonsend = (Button)dialog.findViewById(R.id.button_send);
		buttonsend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utils.isInternetActive(getActivity())) {
					restorePassword(((EditText)dialog.findViewById(R.id.editText_mail)).getText().toString());
				}else{
					Toast.makeText(getActivity(), getString(R.string.ToastModeOfflineActive), Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Posts the email to a recovery URL built from the "url_recover_password" preference formatted
	 * with the current language. A progress dialog shows while the request runs.
	 */
	private void restorePassword(final String email){
		
		new AsyncTask<Integer, Integer, Boolean>(){
			
			JSONObject jsonForgetPass;
			com.syrivan.skitudelibrary.Utils.ProgressDialog dialogCarrega;
			
			protected void onPreExecute() {
				dialogCarrega = new com.syrivan.skitudelibrary.Utils.ProgressDialog();
				dialogCarrega.show(mainFM, "fragment_edit_name");
			};
	
			@Override
			protected Boolean doInBackground(Integer... params) {
	
	
				Activity context = getActivity();
				// If the fragment is detached, no request is made, jsonForgetPass stays null and
				// onPostExecute shows no message.
				if(context != null){
					ContentValues con = new ContentValues();
					con.put("value", email);
					jsonForgetPass = HTTPFunctions.makePostUrlRequestJsonObject(
							String.format(SharedPreferencesHelper.getInstance(LoginUser.this.context).getString("url_recover_password",""),Utils.getLang(activity)), con, context);
				}
	
				// The return value is not used; the outcome is read from jsonForgetPass in
				// onPostExecute.
				return true;
			}
	
			
			protected void onPostExecute(Boolean result){
				// dismissAllowingStateLoss lets the dialog close even if the fragment state was
				// already saved.
				dialogCarrega.dismissAllowingStateLoss();				
				if ( jsonForgetPass != null ){
					try {
						String res = jsonForgetPass.getString("result");
						String msg = jsonForgetPass.getString("message");
						// A toast is shown only for success or for error with "nouser"; any other
						// reply, or a reply missing either key, shows nothing.
						if(res.equals("success")) {
							Toast.makeText(getActivity(), R.string.ALERT_EMAILSENT, Toast.LENGTH_SHORT).show();
						}else if (res.equals("error") && msg.equals("nouser")){
							Toast.makeText(getActivity(), R.string.ALERT_NOUSER, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}.execute();
		
	}


	/**
	 * Asks the server whether the email already has an account. A known account continues with
	 * checkLoginFB under the returned user name; otherwise the registration fragment opens with
	 * the email and the derived password.
	 */
	protected void checkEmailInServer(final String email, final String id){

		dialog = new ProgressDialog();
		dialog.show(mainFM, "loginDialog");

		Map<String, String> params = new HashMap<>();
		params.put("email", email);

		String url = "https://data.snowapp.example/users/checkUser.php";

		VolleyRequestHelper jsObjReq = new VolleyRequestHelper
				(Request.Method.POST, url, params,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {

								if (dialog != null && dialog.isVisible())
									dialog.dismiss();

								// Stays empty on "notexists", on any unexpected reply, or when a
								// key is missing, so every such case falls through to
								// registration.
								String username = "";

								try {
									String res = response.getString("result");
									String msg = response.getString("message");

									if (res.equals("success") && msg.equals("notexists")) {
										username = "";
									} else if (res.equals("error") && msg.equals("alreadyexistsemail")) {
										username = response.getString("username");
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

								loginType = "facebook";
								// The Facebook id, Base64-encoded, serves as the password for both
								// registration and login, e.g. the same id always yields the same
								// password.
								password = Base64.encodeToString(id.getBytes(), Base64.DEFAULT);

								if (username.isEmpty()) {
									RegisterUserReduced fragmentRegisterFacebook = new RegisterUserReduced();
									Bundle bundle = new Bundle();
									bundle.putString("email", email);
									bundle.putString("pass", password);
									fragmentRegisterFacebook.setArguments(bundle);
									// Replaces the main container with the reduced registration
									// form; this fragment is not added to the back stack.
									FragmentTransaction ft = mainFM.beginTransaction();
									ft.replace(R.id.main_container, fragmentRegisterFacebook, "fragmentRegisterFacebook");
									ft.commit();

								} else {
									checkLoginFB(username);
								}

							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.toString(),
								Toast.LENGTH_SHORT).show();
						Log.i("Facebook", "error: " + error.toString());

						if (dialog != null && dialog.isVisible())
							dialog.dismiss();
					}
				});

		// Each attempt waits 15000/2 = 7500 ms. retry rethrows the error, so a timeout goes
		// straight to the error listener without a second attempt.
		jsObjReq.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return 15000/2;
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

		requestQueue.add(jsObjReq);

	}



	/**
	 * Logs in with the user name returned by checkEmailInServer and the Facebook-derived password
	 * and loginType. On success it stores the session, syncs the avatar and push registration, and
	 * restarts MainActivity.
	 */
	public void checkLoginFB(final String userName){

		Map<String, String> params = new HashMap<>();
		params.put("userid", userName);
		params.put("password", password);
		params.put("lang", Utils.getLang(getActivity()));
		params.put("loginType", loginType);
		params.put("AppId", getActivity().getPackageName());

		dialog = new ProgressDialog();
		dialog.show(mainFM, "loginDialog");

		String url = "https://data.snowapp.example/users/loginUserFB.php";

		VolleyRequestHelper jsObjReq = new VolleyRequestHelper
				(Request.Method.POST, url, params,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {

								if (dialog != null && dialog.isVisible())
									dialog.dismiss();

								try {
									String res = response.getString("result");

									if (res.equals("success")) {

										// Skitude compte de l'usuari login
										username = response.getString("username");
										SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
										editor.putString("username", username);
										editor.putString("sessionid", response.getString("sessionid"));
										editor.putString("fullname", response.getString("fullname"));
										// Any stored password is removed; later calls use the
										// session id instead.
										editor.remove("pass");
										editor.commit();

										// The avatar is fetched only when a non-silhouette URL was
										// captured and no file for this user exists yet, so a
										// second login does not fetch it again.
										if(!Globalvariables.getFacebookAvatarUrl().isEmpty()
												&& !new File(StorageHelper.getInternalStorageDirectory(context) + "/avatar_" + username + ".jpg").exists()){
											// Download, save and upload queueing run on their own
											// thread because they do network and file work. The
											// saved path is queued as an "avatar" operation
											// stamped in seconds.
											new Thread(new Runnable() {
												public void run() {
													Bitmap photo = PhotoHelper.getBitmapFromUrlImage(Globalvariables.getFacebookAvatarUrl());
													PhotoHelper.guardarImatgePerfil(photo, StorageHelper.getInternalStorageDirectory(context), "/avatar_" + username + ".jpg");

													HashMap<String, String> operation = new HashMap<>();
													operation.put("path", StorageHelper.getInternalStorageDirectory(context) + "/avatar_" + username + ".jpg");
													UploadQueue.getInstance().addOperation(activity, "avatar", operation, "" + System.currentTimeMillis() / 1000);
												}
											}).start();
										}

										// The push registration id is looked up and sent on a
										// separate thread, independently of the avatar thread.
										new Thread(new Runnable() {
											public void run() {
												String id = SkitudeApplication.getInstance().getRegistrationId(activity);
												SkitudeApplication.getInstance().sendRegistrationIdToBackend(id);
											}
										}).start();

										try {
											if(username.equals(response.getString("username"))){
												Toast.makeText(getActivity(), getString(R.string.l_success)+", "+username, Toast.LENGTH_LONG).show();
												// The back stack is cleared before MainActivity
												// starts with flags asking for the local profile
												// view. finishAffinity then closes this task's
												// activities.
												clearBackStack();
												Bundle bundleTimeLineLocalProfile = new Bundle();
												bundleTimeLineLocalProfile.putBoolean("isContentLocal", true);
												bundleTimeLineLocalProfile.putBoolean("isProfileView", true);
												Intent intent = new Intent(getActivity(), MainActivity.class);
												intent.putExtras(bundleTimeLineLocalProfile);
												startActivity(intent);
												getActivity().finishAffinity();

												// Metadata loading and the usage-conditions screen
												// use the saved activity reference, because
												// getActivity may be unusable after finishAffinity.
												DataBaseHelperAppData.getInstance(activity.getApplicationContext()).getMetadataInfo(activity.getApplicationContext());
												if(Globalvariables.isMustShowSkitudeUsageConditions()){
													Intent intentObert = new Intent(activity, UsageConditionsSkitudeActivity.class);
													startActivity(intentObert);
												}
												
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else if (res.equals("error")) {
		
										// A server "error" shows one generic dialog whose OK
										// button only closes it; other result values show nothing.
										AlertDialog.Builder adb=new AlertDialog.Builder(getActivity());
										adb.setTitle(R.string.lru_alerttitle);
										adb.setMessage(getString(R.string.LERR_LOGINERROR));
										adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {		
											}
										});
										adb.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(), error.toString(),
								Toast.LENGTH_SHORT).show();
						Log.i("Facebook", "error: " + error.toString());

						if (dialog != null && dialog.isVisible())
							dialog.dismiss();
					}
				});

		jsObjReq.setRetryPolicy(new RetryPolicy() {
			@Override
			public int getCurrentTimeout() {
				return 15000/2;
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

		requestQueue.add(jsObjReq);

	}
	
	
	
	/**
	 * Typed login on an AsyncTask. The POST, the preference writes and the push registration run
	 * in the background; the UI reacts in onPostExecute.
	 */
	protected void checkLogin(){
		new AsyncTask<Integer, Integer, Boolean>(){		
			
			JSONObject jsonCHECKLOGIN;
			com.syrivan.skitudelibrary.Utils.ProgressDialog dialogCarrega;
			// Language and package name are read when the task object is created on the UI thread,
			// before it runs in the background.
			String lang = Utils.getLang(getActivity());
			String appId = getActivity().getPackageName();
	
			@Override
			protected void onPreExecute() {
				dialogCarrega = new com.syrivan.skitudelibrary.Utils.ProgressDialog();
				dialogCarrega.show(mainFM, "fragment_edit_name");
			}
	
			@Override
			protected Boolean doInBackground(Integer... params) {
		
				// The background thread is set to maximum priority for the duration of the login
				// request.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		
				//Asign the content we want to send to the function HTTPFUnctions
				ContentValues con = new ContentValues();
				con.put("userid", username);
				con.put("password", password);
				con.put("lang", lang);
				con.put("loginType", loginType);
				con.put("AppId", appId);
				//Sending the petition to the server and saving the resutl on the json object
				jsonCHECKLOGIN = HTTPFunctions.makePostUrlRequestJsonObject("https://data.snowapp.example/users/loginUserFB.php", con, getActivity());
		
				if (jsonCHECKLOGIN != null){
					try {
						
						// On success the session is saved and the registration id sent while still
						// in the background, before onPostExecute runs.
						if(jsonCHECKLOGIN.getString("result").equals("success")) {
							
							//skitude user login compte
							username = jsonCHECKLOGIN.getString("username");
							SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
							editor.putString("username", username);
							editor.putString("sessionid", jsonCHECKLOGIN.getString("sessionid"));
							editor.putString("fullname", jsonCHECKLOGIN.getString("fullname"));
							editor.remove("pass");
							editor.commit();
		
							String id = SkitudeApplication.getInstance().getRegistrationId(activity);
							SkitudeApplication.getInstance().sendRegistrationIdToBackend(id);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
		
				return true;
			}
	
			@Override
			protected void onPostExecute(Boolean result){
				if(dialogCarrega != null){
					dialogCarrega.dismissAllowingStateLoss();
				}
				// A null reply, such as a network failure, closes the progress dialog and shows no
				// message.
				if ( jsonCHECKLOGIN != null ){				
					try {
						String res = jsonCHECKLOGIN.getString("result");
		
						if(res.equals("success")) {
							
							usernameWrapper.setError(null);
							Toast.makeText(getActivity(), getString(R.string.l_success)+", "+username, Toast.LENGTH_LONG).show();
							Bundle bundleTimeLineLocalProfile = new Bundle();
							bundleTimeLineLocalProfile.putBoolean("isContentLocal", true);
							bundleTimeLineLocalProfile.putBoolean("isProfileView", true);
							Intent intent = new Intent(getActivity(), MainActivity.class);
							intent.putExtras(bundleTimeLineLocalProfile);
							startActivity(intent);
							getActivity().finishAffinity();

							DataBaseHelperAppData.getInstance(activity.getApplicationContext()).getMetadataInfo(activity.getApplicationContext());
							if(Globalvariables.isMustShowSkitudeUsageConditions()){
								Intent intentObert = new Intent(activity, UsageConditionsSkitudeActivity.class);
								startActivity(intentObert);
							}
							
						}else if(res.equals("error")){
		
							String msg = jsonCHECKLOGIN.getString("message");
							String message = "";
		
							// Each server message sets the error on the field it concerns and
							// clears the other, e.g. "wrongpassword" marks only the password
							// field. Unknown messages show the alert title on the user name field.
							if (msg.equals("nouserid")) {
								message += getString(R.string.ALERT_NOUSER);
								usernameWrapper.setError(message);
								passwordWrapper.setError(null);
							}else if (msg.equals("nopassword")) {
								message += getString(R.string.LERR_NOPASSWORD);
								passwordWrapper.setError(message);
								usernameWrapper.setError(null);
							}else if (msg.equals("usernotfound")) {
								message += getString(R.string.LERR_USERNOTFOUND);
								usernameWrapper.setError(message);
								passwordWrapper.setError(null);
							}else if (msg.equals("wrongpassword")) {
								message = getString(R.string.LERR_WRONGPASSWORD);
								passwordWrapper.setError(message);
								usernameWrapper.setError(null);
							}else{
								message = getString(R.string.lru_alerttitle);
								usernameWrapper.setError(message);
								passwordWrapper.setError(null);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
	
		}.execute();
	}


	/**
	 * Accepts lengths 4 to 31 inclusive, e.g. "abc" gets the short-name error and a 32-character
	 * name the long-name error. Its only side effect is setting or clearing the user name error.
	 */
	private boolean checkUsername(String user) {
		boolean valid = false;
		if(user.length()<4){
			usernameWrapper.setError(getText(R.string.ERR_USER_NAME_SHORT));
		}else if(user.length()>31){
			usernameWrapper.setError(getText(R.string.ERR_USER_NAME_LONG));
		}else{
			usernameWrapper.setError(null);
			valid = true;
		}
		return valid;
	}


	/**
	 * Adapts TextWatcher so subclasses implement only validate, which receives the field's full
	 * text after each edit. The other two callbacks are final and do nothing.
	 */
	public abstract class TextValidator implements TextWatcher {
		private final TextView textView;

		public TextValidator(TextView textView) {
			this.textView = textView;
		}

		public abstract void validate(TextView textView, String text);

		@Override final public void afterTextChanged(Editable s) {
			// Reads the whole current text from the watched view instead of using the Editable
			// passed in.
			String text = textView.getText().toString();
			validate(textView, text);
		}

		@Override final public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* Don't care */ }

		@Override final public void onTextChanged(CharSequence s, int start, int before, int count) { /* Don't care */ }
	}
	
}
