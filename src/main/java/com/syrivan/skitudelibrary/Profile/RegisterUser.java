/*
 * Registration form fragment. It checks the username, email and password locally after every edit.
 * When the username or email field loses focus and its value is locally valid, it also asks the
 * server whether that value is taken. The register button posts the form on a background task. On
 * success it records acceptance of the usage conditions and calls checkLogin, which stores the
 * session in shared preferences, starts avatar upload and push-registration threads, and restarts
 * MainActivity. The fields usernameValue, emailValue and passwordValue carry the typed values
 * between steps, so checkdata must run before the register request and checkLogin.
 */
package com.syrivan.skitudelibrary.Profile;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrivan.skitudelibrary.FamilyAndFriends.FamilyAndFriends_Search;
import com.syrivan.skitudelibrary.Globalvariables;
import com.syrivan.skitudelibrary.Helpers.PhotoHelper;
import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.syrivan.skitudelibrary.Helpers.StorageHelper;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUser extends SkitudeFragment {
	
	/**
	 * Written by the register task's doInBackground on a worker thread and read in its
	 * onPostExecute. It stays null if the activity was detached or the request returned nothing.
	 */
	private JSONObject jsonRegister;
	CheckBox checkBox;
	TextInputLayout usernameWrapper;
	TextInputLayout passwordWrapper;
	TextInputLayout emailWrapper;
	private View view;
	/**
	 * These three values are filled by checkdata with trimmed text and read by both the register
	 * request and checkLogin. They keep the values from the last press of register, not the live
	 * field contents.
	 */
	private String usernameValue="";
	private String emailValue="";
	private String passwordValue="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        
		// Kept in a field because checkdata and onDestroyView look up the EditTexts through it
		// after onCreateView has returned.
		view =  inflater.inflate(R.layout.register_user, container, false);
		((AppCompatActivity) getActivity()).getSupportActionBar().show();
		getActivity().setTitle(getString(R.string.LAB_MYSKITUDE));
		// When the app_type resource equals this literal, the sub-bar is hidden and the title set
		// just above is replaced by the register title.
		if(getString(R.string.app_type).equals("Skitude")) {
			/*Subbar resort/Skitude*/
			LinearLayout subbar = (LinearLayout) view.findViewById(R.id.subbar_skitude);
			subbar.setVisibility(View.GONE);
			/*Title*/
			getActivity().setTitle(getString(R.string.LAB_SKITUDE_REGISTER_TITLE));
		}
		sendScreenNameToAnalytics("Skitude Profile - Register");

		usernameWrapper = (TextInputLayout) view.findViewById(R.id.usernameWrapper);
		passwordWrapper = (TextInputLayout) view.findViewById(R.id.passwordWrapper);
		emailWrapper = (TextInputLayout) view.findViewById(R.id.emailWrapper);
		EditText textUsername = (EditText) view.findViewById(R.id.R_user);
		EditText textEmail = (EditText) view.findViewById(R.id.R_mail);
		EditText textPass = (EditText) view.findViewById(R.id.R_pass);
		checkBox = (CheckBox) view.findViewById(R.id.checkBoxCondicions);
		// These watchers rerun the local rules after every edit, so the error under each wrapper
		// follows the text as it is typed. Only focus loss triggers a server lookup.
		textUsername.addTextChangedListener(new TextValidator(textUsername) {
			@Override public void validate(TextView textView, String text) {
				checkUsername(text);
			}
		});
		textEmail.addTextChangedListener(new TextValidator(textEmail) {
			@Override public void validate(TextView textView, String text) {
				checkEmailValid(text);
			}
		});
		textPass.addTextChangedListener(new TextValidator(textPass) {
			@Override public void validate(TextView textView, String text) {
				isPasswordValid(text);
			}
		});
		// The trimmed username is validated locally first, and only a name that passes is sent to
		// checkUserInServer. Each time focus leaves a valid field, one request is made.
		textUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					final String ussername = ((EditText)v).getText().toString().trim();
					if (checkUsername(ussername)){
						checkUserInServer(ussername);
					}
				}

			}
		});
		textEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					final String mail = ((EditText)v).getText().toString().trim();
					if(checkEmailValid(mail)){
						checkMailInServer(mail);
					}

				}

			}
		});
		textPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// The password has no server check, so losing focus only reruns the length
					// rule.
					final String passs = ((EditText)v).getText().toString().trim();
					isPasswordValid(passs);
				}

			}
		});
		// Ticking the box clears the error set when register was pressed without accepting.
		// Unticking it leaves the current state as it is.
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(checkBox.isChecked()){
					checkBox.setError(null);
				}
			}
		});

		TextView button_register = (TextView) view.findViewById(R.id.register_button);
		button_register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.i("REGISTER_SKITUDE","clicked");
				// The gates run in order: connectivity, then checkdata (which also refreshes the
				// stored values and sets field errors), then the conditions checkbox. The request
				// is sent only when all three pass.
				if (Utils.isInternetActive(getActivity())) {
						if(checkdata()){
							if(checkBox.isChecked()){
								new AsyncTask<Integer, Integer , Boolean>() {
									ProgressDialog dialogCarrega;

									@Override
									protected void onPreExecute() {
										dialogCarrega = new ProgressDialog();
										// Dismissed in onPostExecute with
										// dismissAllowingStateLoss, so it can close even after the
										// fragment's state has been saved.
										dialogCarrega.show(mainFM, "fragment_edit_name");
									}

									protected Boolean doInBackground(Integer... temp) {
										Activity currentActivity = getActivity();
										// If the fragment is detached when the task runs, no
										// request is made and jsonRegister keeps whatever it held
										// before, which is null on a first attempt.
										if (currentActivity != null) {
												ContentValues params = new ContentValues();
												Log.i("Register", "Username: " + usernameValue);
												params.put("username", usernameValue);
												params.put("email", emailValue);
												params.put("password", passwordValue);
												params.put("AppId", String.valueOf(Globalvariables.getIdResort()));
												params.put("AppIdCorrect", currentActivity.getPackageName());
												params.put("groups", "1,1");
												params.put("lang", Utils.getLang(currentActivity));
												jsonRegister = HTTPFunctions.makePostUrlRequestJsonObjectRegister("https://data.service.example/users/registerUser.php?", params, currentActivity);
										}
										return true;
									}

									protected void onPostExecute(Boolean result) {
										dialogCarrega.dismissAllowingStateLoss();
										String resultat="";
										String missatge = "";
										// If jsonRegister is null, getString throws a
										// NullPointerException that is caught here. resultat then
										// stays empty and control falls to the failure branch,
										// where the unknown message selects MSG_ALERT_UNEXPECTED.
										// If "result" is present but "message" is missing, only
										// missatge stays empty.
										try {
											resultat = jsonRegister.getString("result");
											missatge = jsonRegister.getString("message");
										} catch (JSONException e) {
											e.printStackTrace();
										}catch(NullPointerException npe){
											npe.printStackTrace();
										}

										if(resultat.equals("success")){
											//Validem condicions d'ús
											SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(context).getEditor();
											editor.putString("usageConditionsSkitudeId", Globalvariables.getSkitudeUsageConditionsId());
											editor.apply();
											Globalvariables.setMustShowSkitudeUsageConditions(false);
											//intentem fer login
											if(isFragmentActive){
												checkLogin();
											}

										}else{
											if (isFragmentActive) {
												// Each known server message puts an error under the
												// matching field and uses the same text for the
												// dialog. For example, "alreadyexistsemail" shows
												// ERR_EMAIL_ALREADY_EXISTS under the email field and
												// in the alert. Unknown messages set no field error
												// and show only MSG_ALERT_UNEXPECTED.
												int textid = 0;
												if(missatge.equals("nousername")){
													textid = R.string.MSG_ALERT_NOUSERNAME;
													usernameWrapper.setError(getString(textid));
												}else if(missatge.equals("noname")){
													textid = R.string.MSG_ALERT_NONAME;
													usernameWrapper.setError(getString(textid));
												}else if(missatge.equals("noemail")){
													textid = R.string.MSG_ALERT_NOEMAIL;
													emailWrapper.setError(getString(textid));
												}else if(missatge.equals("nopassword")){
													textid = R.string.MSG_ALERT_NOPASSWORD;
													passwordWrapper.setError(getString(textid));
												}else if(missatge.equals("emailnomatch")){
													textid = R.string.MSG_ALERT_EMAILNOMATCH;
													emailWrapper.setError(getString(textid));
												}else if(missatge.equals("passwordnomatch")){
													textid = R.string.MSG_ALERT_PASSWORDNOMATCH;
													passwordWrapper.setError(getString(textid));
												}else if(missatge.equals("alreadyexistsemail")) {
													textid = R.string.ERR_EMAIL_ALREADY_EXISTS;
													emailWrapper.setError(getString(textid));
												}else if (missatge.equals("alreadyexistsusername")) {
													textid = R.string.ERR_USER_NAME_ALREADY_EXISTS;
													usernameWrapper.setError(getString(textid));
												}else {
													textid = R.string.MSG_ALERT_UNEXPECTED;
												}
												showAlertDialog(0, textid, R.string.LAB_OK, 0, true);
											}
										}
									}
								}.execute();
							}else{
								// The refusal appears both as a dialog and as an error on the
								// checkbox, and the checkbox click listener clears it once the box
								// is ticked.
								showAlertDialog(0, R.string.MSG_REGISTRY_CONDITIONS_NOT_ACCEPTED, R.string.LAB_OK, 0, true);
								checkBox.setError(getString(R.string.MSG_REGISTRY_CONDITIONS_NOT_ACCEPTED));
							}
						}
				}
				else {
					showAlertDialog(0, R.string.ERR_NO_INTERNET_REGISTER, R.string.LAB_OK, 0, true);
				}
			}
	
		});

		SpannableString content = new SpannableString(getString(R.string.LAB_SKITUDE_CONDITIONS));
		// The underline spans the whole text so that the conditions label reads as a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		TextView usagepolicy = (TextView) view.findViewById(R.id.textView_usagepolicy_link);
		usagepolicy.setText(content);
		usagepolicy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				WebviewGeneral fragmentPrivacyPolicy = new WebviewGeneral();
				Bundle bUsageConditions = new Bundle();
				String urlLegalConditions = getPolicy();
				bUsageConditions.putString("url", urlLegalConditions);
				bUsageConditions.putString("title", getActivity().getResources().getString(R.string.LAB_SETTINGS_ITEM_LEGAL_SKITUDE));      // set Fragmentclass Arguments
				FragmentTransaction ft = mainFM.beginTransaction();
				fragmentPrivacyPolicy.setArguments(bUsageConditions);
				// Using replace with addToBackStack(null) lets the back button return to this form
				// with the policy page popped.
				ft.replace(R.id.main_container, fragmentPrivacyPolicy);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
		setupUI(view);
		return view;
    }
	/**
	 * Hides the soft keyboard once for each of the three fields through its window token. It
	 * relies on the view field still holding the layout inflated in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EditText textUsername = (EditText) view.findViewById(R.id.R_user);
		FamilyAndFriends_Search.closeKeyboard(getActivity(), textUsername.getWindowToken());
		EditText textEmail = (EditText) view.findViewById(R.id.R_mail);
		FamilyAndFriends_Search.closeKeyboard(getActivity(), textEmail.getWindowToken());
		EditText textPass = (EditText) view.findViewById(R.id.R_pass);
		FamilyAndFriends_Search.closeKeyboard(getActivity(), textPass.getWindowToken());
	}

	/**
	 * Reads the URL template stored under "usageConditionsSkitudeURL" and fills in the current
	 * language with String.format. For example, a template ending in "?lang=%s" with lang "en"
	 * yields "?lang=en".
	 */
	public String getPolicy(){
		String lang = Utils.getLang(FacebookSdk.getApplicationContext());
		String urlDE = SharedPreferencesHelper.getInstance(context).getString("usageConditionsSkitudeURL", "");
		return String.format(urlDE, lang);
	}

	
	private void setupUI(View view) {

	    //If a layout container, iterate over children and seed recursion.
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            View innerView = ((ViewGroup) view).getChildAt(i);
	            setupUI(innerView);
	        }
	    }
	}
	
	/**
	 * Posts only the username and marks it as taken when the reply's "result" is "error". It never
	 * clears the error itself; that happens when checkUsername passes on a later edit.
	 */
	private String checkUserInServer(final String username){

        new AsyncTask<Integer, Integer , Boolean>() {
        	JSONObject checkUserName;

			protected Boolean doInBackground(Integer... temp) {
				ContentValues params = new ContentValues();
				params.put("username", username);
				checkUserName = HTTPFunctions.makePostUrlRequestJsonObject("https://data.service.example/users/checkUser.php", params,getActivity());
				return true;
			}

			protected void onPostExecute(Boolean result) {
				// Both guards are needed: the reply arrives on the UI thread possibly after the
				// fragment has gone, and a null reply has no fields to read.
				if (isFragmentActive && checkUserName!=null ) {
					try {
						String message = checkUserName.getString("result");
						if(message.equals("error")){
							usernameWrapper.setError(getString(R.string.ERR_USER_NAME_ALREADY_EXISTS));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
		return null;
    }
	/**
	 * Uses the same endpoint as checkUserInServer but sends an "email" parameter, and marks the
	 * email field on an "error" result.
	 */
	private String checkMailInServer(final String mail){

		new AsyncTask<Integer, Integer , Boolean>() {
			JSONObject checkMail;
			@Override
			protected void onPreExecute() {

			}

			protected Boolean doInBackground(Integer... temp) {
				ContentValues params = new ContentValues();
				params.put("email", mail);
				checkMail = HTTPFunctions.makePostUrlRequestJsonObject("https://data.service.example/users/checkUser.php", params,getActivity());
				return true;
			}

			protected void onPostExecute(Boolean result) {
				if (isFragmentActive && checkMail!=null ) {
					try {
						String message = checkMail.getString("result");
						if(message.equals("error")){
							emailWrapper.setError(getString(R.string.ERR_EMAIL_ALREADY_EXISTS));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
		return null;
	}
	/**
	 * Copies the trimmed fields into the shared value fields, then applies the three rules.
	 * Because && short-circuits, a failing username (for example "abc") shows ERR_USER_NAME_SHORT
	 * and skips the email and password checks, leaving their earlier errors as they were.
	 */
	private boolean checkdata(){
		usernameValue = ((EditText) view.findViewById(R.id.R_user)).getText().toString().trim();
		emailValue = ((EditText) view.findViewById(R.id.R_mail)).getText().toString().trim();
		passwordValue = ((EditText) view.findViewById(R.id.R_pass)).getText().toString().trim();
		return (checkUsername(usernameValue) && checkEmailValid(emailValue) && isPasswordValid(passwordValue));
	}

	/**
	 * Accepts 4 to 31 characters drawn from letters, digits, underscore and hyphen, checked in
	 * that order. For example, "ski_3" passes, "ab" is too short, and "john doe" fails the pattern
	 * because of the space and gets MSG_ALERT_NOUSERNAME. Text watchers pass untrimmed text, so a
	 * leading space counts toward the length and also fails the pattern.
	 */
	private boolean checkUsername (String username){
		boolean result = false;
		Pattern p = Pattern.compile("([A-Z0-9a-z_-])*", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(username);
		if(username.length()<4) {
			usernameWrapper.setError(getText(R.string.ERR_USER_NAME_SHORT));
		} else if(username.length()>31){
			usernameWrapper.setError(getText(R.string.ERR_USER_NAME_LONG));
		}else if(!m.matches()){
			usernameWrapper.setError(getText(R.string.MSG_ALERT_NOUSERNAME));
		}else{
			usernameWrapper.setError(null);
			result=true;
		}
		return result;
	}
	private boolean checkEmailValid (String email){
		boolean result = false;
		Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(email);
		if(m.matches()){
			// The wrapper is updated only while the fragment is attached, but the boolean result
			// is returned either way.
			if(isAdded()) {
				emailWrapper.setError(null);
			}
			result = true;
		}else{
			if(isAdded()) {
				emailWrapper.setError(getString(R.string.ERR_EMAIL_INVALID));
			}
		}
		return result;
	}
	/**
	 * Length is the only rule: "abc12" (five characters) fails and "abc123" passes. It receives
	 * trimmed text from checkdata and focus loss, but raw text from the watcher.
	 */
	private boolean isPasswordValid (String password){
		boolean result = false;
		if(password.length()<6) {
			passwordWrapper.setError(getString(R.string.ERR_PASSWORD_SHORT));
		}else{
			passwordWrapper.setError(null);
			result = true;
		}
		return result;
	}

	/**
	 * Adapts TextWatcher so that subclasses supply only validate. After each change it reads the
	 * whole text of the watched view, and the other two callbacks are final no-ops.
	 */
	public abstract class TextValidator implements TextWatcher {
		private final TextView textView;
		public TextValidator(TextView textView) {
			this.textView = textView;
		}
		public abstract void validate(TextView textView, String text);
		@Override final public void afterTextChanged(Editable s) {
			String text = textView.getText().toString();
			validate(textView, text);
		}
		@Override final public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override final public void onTextChanged(CharSequence s, int start, int before, int count) { }
	}

	 
	 /**
	  * Logs in with the credentials just registered, sending usernameValue as the user id. It is
	  * called only from the register task's success branch.
	  */
	 protected void checkLogin(){
		new AsyncTask<Integer, Integer , Boolean>() {
             ProgressDialog dialogCarrega;
             JSONObject jsonCHECKLOGIN;
             Activity currentActivity;
			 String username = "";
             
             // getActivity is captured on the UI thread before the task starts, and doInBackground
             // uses this reference without a null check.
             protected void onPreExecute() {
            	 dialogCarrega = new ProgressDialog();
            	 dialogCarrega.show(mainFM, "fragment_edit_name");
            	 currentActivity = getActivity();
             }

             protected Boolean doInBackground(Integer... temp) {
            	 Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				ContentValues params = new ContentValues();
				params.put("userid", usernameValue);
				params.put("password", passwordValue);
				params.put("lang", Utils.getLang(currentActivity));
				params.put("loginType", "");
				params.put("AppId", currentActivity.getPackageName());

				jsonCHECKLOGIN = HTTPFunctions.makePostUrlRequestJsonObject("https://data.service.example/users/loginUserFB.php", params,currentActivity);
			    if(jsonCHECKLOGIN!=null){
					try {
						// On success it stores the username returned by the server, the session id
						// and the full name, and removes any "pass" entry. commit writes
						// synchronously on this worker thread, so the data is saved before
						// onPostExecute runs.
						if(jsonCHECKLOGIN.getString("result").equals("success")){
							username = jsonCHECKLOGIN.getString("username");

							SharedPreferences.Editor editor = SharedPreferencesHelper.getInstance(currentActivity.getApplicationContext()).getEditor();
							editor.putString("username", username);
							editor.putString("sessionid", jsonCHECKLOGIN.getString("sessionid"));
							editor.putString("fullname", jsonCHECKLOGIN.getString("fullname"));
							editor.remove("pass");
							editor.commit();
							// When the global avatar URL is non-empty, a separate thread downloads
							// the image and saves it as avatar_<username>.jpg in internal storage.
							// It then queues an upload keyed by the current time in epoch seconds.
							// For example, the username "ana" gives "/avatar_ana.jpg".
							if( !Globalvariables.getFacebookAvatarUrl().isEmpty() ){
								new Thread(new Runnable() {
									@Override
									public void run() {
										//DOWNLOAD PHOTO
										Bitmap facebookImage = PhotoHelper.getBitmapFromUrlImage(Globalvariables.getFacebookAvatarUrl());
										PhotoHelper.guardarImatgePerfil(facebookImage, StorageHelper.getInternalStorageDirectory(context), "/avatar_"+username+".jpg");

										//UPLOAD PHOTO
										HashMap<String, String> data = new HashMap<String, String>();
										data.put("path", StorageHelper.getInternalStorageDirectory(context)+"/avatar_"+username+".jpg");
										UploadQueue.getInstance().addOperation(activity, "avatar", data, ((System.currentTimeMillis()/1000) + ""));
									}
								}).start();
							}

							//send register ID to Server
							new Thread(new Runnable() {
								@Override
								public void run() {
									String regId = SkitudeApplication.getInstance().getRegistrationId(activity);
									SkitudeApplication.getInstance().sendRegistrationIdToBackend(regId);
								}
							}).start();

						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
                 return true;
             }

             protected void onPostExecute(Boolean result) {
            	 dialogCarrega.dismissAllowingStateLoss();
				 // On success it opens MainActivity with the isContentLocal and isProfileView
				 // flags, and finishAffinity closes this task's activities so back does not return
				 // to the form. A null reply leaves only the dismissed dialog.
				 if (isFragmentActive && jsonCHECKLOGIN!=null ) {
					 try {
						 String missatge = jsonCHECKLOGIN.getString("result");
						 if (missatge.equals("success")) {
							 usernameWrapper.setError(null);
							 Bundle bundleTimeLineLocalProfile = new Bundle();
							 bundleTimeLineLocalProfile.putBoolean("isContentLocal", true);
							 bundleTimeLineLocalProfile.putBoolean("isProfileView", true);

							 Intent intent = new Intent(getActivity(), MainActivity.class);
							 intent.putExtras(bundleTimeLineLocalProfile);
							 startActivity(intent);
							 getActivity().finishAffinity();
						 } else if (missatge.equals("error")) {
							 missatge = jsonCHECKLOGIN.getString("message");
							 String missatgedefinitiu = "";
							 if (missatge.equals("nouserid")) {
								 missatgedefinitiu = missatgedefinitiu + getString(R.string.ALERT_NOUSER);
								 usernameWrapper.setError(missatgedefinitiu);
								 passwordWrapper.setError(null);
							 } else if (missatge.equals("nopassword")) {
								 missatgedefinitiu = missatgedefinitiu + getString(R.string.LERR_NOPASSWORD);
								 passwordWrapper.setError(missatgedefinitiu);
								 usernameWrapper.setError(null);
							 } else if (missatge.equals("usernotfound")) {
								 missatgedefinitiu = missatgedefinitiu + getString(R.string.LERR_USERNOTFOUND);
								 usernameWrapper.setError(missatgedefinitiu);
								 passwordWrapper.setError(null);
							 } else if (missatge.equals("wrongpassword")) {
								 missatgedefinitiu = getString(R.string.LERR_WRONGPASSWORD);
								 passwordWrapper.setError(missatgedefinitiu);
								 usernameWrapper.setError(null);
							 } else {
								 missatgedefinitiu = getString(R.string.lru_alerttitle);
								 usernameWrapper.setError(missatgedefinitiu);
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

	 
}
