/*
 * Signs a new user in through a Facebook login, a Google account picker or a plain e-mail path,
 * and registers the chosen account with the app's backend. Each external sign-in fills the shared
 * name, e-mail, photo, id and login-type fields. sendLoginRequest then reads those fields on a
 * worker thread and sends them as JSON to the externalLogin endpoint. On success it stores the
 * returned token and user id in the database record and the application object, saves a profile
 * picture and opens PersonalInfoActivity. Google sign-in runs through a GoogleApiClient that
 * connects in onStart: the button sets signInRequested and reconnects, and onConnected opens the
 * picker with request code 0. Server and network errors reach the user as toasts through
 * messageHandler.
 */
package be.elmemex.amicimi.intro;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.ActivateActivity;
import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.PersonalInfoActivity;
import be.elmemex.amicimi.PrivacyActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.TermsActivity;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;

import timber.log.Timber;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivateScreenActivity extends Activity implements
		View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop; the Google sign-in
	 * intent is drawn from it.
	 */
	private GoogleApiClient googleApiClient;
	/* Is there a ConnectionResult resolution in progress? */
	private boolean isResolvingError = false;
	/* Track whether the sign-in button has been clicked so that we know to resolve
	* all issues preventing sign-in without waiting.
	*/
	private boolean signInRequested = false;

	/**
	 * Profile fields set by whichever sign-in callback finished last and read later by
	 * sendLoginRequest's worker thread; nothing in this class clears them between attempts.
	 */
	private String firstName;
	private String lastName;
	private String photoUrl;
	private String email;
	private String externalId;
	/**
	 * loginType is "FB" or "GP" in the shown callbacks; flowType decides in sendLoginRequest
	 * whether PersonalInfoActivity opens after registration.
	 */
	private String loginType;
	private String flowType;

	private TextView termsText;

	/**
	 * Receives every activity result whose request code is neither 0 nor 1, which is how the
	 * Facebook login button gets its result.
	 */
	CallbackManager callbackManager;
	UserData userProfile;
	AmicimiApplication app;
	Context context;
	/**
	 * Shows a toast for each Message whose obj is the text to display; msg.obj must be a String or
	 * the cast fails.
	 */
	Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(be.elmemex.amicimi.R.layout.activity_activate_screen);
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		callbackManager = CallbackManager.Factory.create();
		// In-memory copy of the stored user record; sendLoginRequest fills it and writes it back
		// after a successful registration.
		userProfile = AlarmDatabase.getInstance().getUserData();
        app = (AmicimiApplication)getApplication();
        context = this;

        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so messages sent from the worker thread are handled on the UI thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String text =(String)msg.obj;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        //---init fb login
		LoginButton loginButton = (LoginButton)findViewById(be.elmemex.amicimi.R.id.login_button);

		termsText =(TextView)findViewById(be.elmemex.amicimi.R.id.bottomText);

		// A successful Facebook login only yields a token, so a Graph "me" request is sent to
		// fetch the profile fields listed in the parameters bundle.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Timber.d("Facebook login success");
				GraphRequest request = GraphRequest.newMeRequest(
						AccessToken.getCurrentAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(
									JSONObject object,
									GraphResponse response) {
								Timber.d("Facebook response: " + response);
								Timber.d("Facebook user: " + object);
								if (object == null) {
									// the request failed: nothing to register; log out of Facebook as after a registration
									LoginManager.getInstance().logOut();
									return;
								}
								Timber.d("Facebook id: " + object.optString("id"));
								// optString returns "" for a missing key, so an absent name or
								// e-mail is sent as an empty string rather than null.
								lastName = object.optString("last_name");
								firstName = object.optString("first_name");
								JSONObject picture = object.optJSONObject("picture");
								// The URL sits at picture.data.url; if any level is missing,
								// photoUrl becomes "", and downloadProfileImage then saves the
								// default image instead.
								JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
								photoUrl = pictureData == null ? "" : pictureData.optString("url");
								email = object.optString("email");
								externalId = object.optString("id");
								loginType = "FB";
								flowType = "stepsLight";
                                sendLoginRequest();
								// Logging out right after starting registration is possible
								// because sendLoginRequest uses the copied fields, not the
								// Facebook token.
								LoginManager.getInstance().logOut();
							}
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,first_name,last_name,email,picture.width(400).height(400)");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				Timber.d("Facebook login cancel");
			}

			@Override
			public void onError(FacebookException exception) {
				Timber.d("Facebook login error: " + exception);
			}
		});

		//Google
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
				.requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
				.requestEmail().requestProfile().build();

		// Both callbacks go to this activity: onConnected opens the picker, and onConnectionFailed
		// tries a resolution, only when signInRequested is set.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		View googleButton = findViewById(be.elmemex.amicimi.R.id.sign_in_button);
		googleButton.setOnClickListener(this);

        initTermsText();
	}

    private void initTermsText(){
        String agreeText = getString(R.string.intro_activate_agree);
        String termsLabel = getString(R.string.intro_activate_terms);
        String privacyLabel = getString(R.string.intro_activate_privacy);
        int startTerms = agreeText.indexOf(termsLabel);
        int endTerms = startTerms + termsLabel.length();
        int startPrivacy = agreeText.indexOf(privacyLabel);
        int endPrivacy = startPrivacy + privacyLabel.length();

        // indexOf gives -1 when a label is not part of the sentence, and setSpan would throw on a
        // negative start, so the text is shown without links.
        if (startTerms < 0 || startPrivacy < 0){
            termsText.setText(agreeText);
        }
        else {
            SpannableString linkedText = new SpannableString(agreeText);

            ClickableSpan termsClick = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent termsIntent = new Intent(context, TermsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("type", "eula_ami");
                    termsIntent.putExtras(extras);
                    termsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(termsIntent);
                }
            };

            ClickableSpan privacyClick = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent privacyIntent = new Intent(context, PrivacyActivity.class);
                    privacyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(privacyIntent);
                }
            };

            linkedText.setSpan(termsClick, startTerms, endTerms, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linkedText.setSpan(privacyClick, startPrivacy, endPrivacy, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            termsText.setText(linkedText);
            // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; the
            // transparent highlight hides the tap background.
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            termsText.setHighlightColor(Color.TRANSPARENT);
        }
    }

	/**
	 * Lets another view start the Facebook login: performClick runs the LoginButton's own flow,
	 * and the pressed toggling with invalidate redraws its pressed state.
	 */
	public void doLoginFacebook(View v){

        LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);
        loginButton.performClick();
        loginButton.setPressed(true);
        loginButton.invalidate();
        loginButton.setPressed(false);
        loginButton.invalidate();

	}

	/**
	 * Request code 0 is the Google account picker, started from onConnected or doLoginGoogle; code
	 * 1 is a connection-failure resolution started in onConnectionFailed; any other code belongs
	 * to the Facebook SDK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("onActivityResult:" + requestCode + ":" + resultCode + ":" + data);            
		if (requestCode == 0) {
			if (resultCode != RESULT_OK) {
				signInRequested = false;
			}
			// The result is read whatever resultCode was; a cancelled picker gives an unsuccessful
			// result, so nothing is registered.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			if (result.isSuccess()) {
				GoogleSignInAccount account = result.getSignInAccount();
				String fullName = account.getDisplayName() == null ? "" : account.getDisplayName();
				Timber.d("received info: " + fullName + " " + account.getEmail());

				// The name is split at its first space, so "Ann Marie Smith" gives first name
				// "Ann" and last name "Marie Smith".
				int spaceIndex = fullName.indexOf(' ');
				if (spaceIndex >= 0) {
					lastName = fullName.substring(spaceIndex+1);
					firstName = fullName.substring(0,spaceIndex);
				}
				else {
					// single-word display name: no last name
					lastName = "";
					firstName = fullName;
				}
				if (account.getPhotoUrl() != null) {
					photoUrl = account.getPhotoUrl().toString();
				}
				else {
					photoUrl = "";
				}
				email = account.getEmail();
				externalId = account.getId();
				loginType = "GP";
				flowType = "stepsLight";
                sendLoginRequest();
			} 
			isResolvingError = false;
		}
		else if (requestCode == 1) {
			// the connection failure's resolution is done: connect again, or give up when it was cancelled
			if (resultCode != RESULT_OK) {
				signInRequested = false;
			}
			isResolvingError = false;
			googleApiClient.connect();
		}
		else
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Resolves a failure only when the user asked to sign in and no resolution is already running;
	 * the resolution's outcome comes back through onActivityResult with request code 1.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Timber.d("onConnectionFailed:" + connectionResult);

		if (!isResolvingError && signInRequested) {
			if (connectionResult.hasResolution()) {
				try {
					connectionResult.startResolutionForResult(this, 1);
					// The flag is set only after the resolution started, so a second failure
					// meanwhile is ignored instead of starting another resolution.
					isResolvingError = true;
				} catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent. Try again.
					Timber.e("Could not resolve ConnectionResult.", e);
					isResolvingError = false;
					googleApiClient.connect();
				}
			} else {
				Timber.d("connection problem: " + connectionResult);
			}
		} else {
			Timber.d("signed-out");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A connection is attempted on every start; without signInRequested, onConnected only
		// logs.
		googleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		googleApiClient.disconnect();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case be.elmemex.amicimi.R.id.sign_in_button:
			signInWithGoogle();
			break;
		}
	}

	/**
	 * From Android M on, GET_ACCOUNTS is a runtime permission. Without it, the permission is
	 * requested with code 1001, and onRequestPermissionsResult calls this method again once it is
	 * granted.
	 */
	private void signInWithGoogle() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Timber.d("Google sign in, SDK is equal to or later than M");
			int permissionCheck = checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String [] {android.Manifest.permission.GET_ACCOUNTS}, 1001);
				Timber.d("Requesting Google permissions..");
			}
			else {
				signInRequested = true;

				// Disconnecting first forces a fresh connection cycle, so onConnected or
				// onConnectionFailed runs again with signInRequested set, even when the client was
				// already connected.
				googleApiClient.disconnect();
				googleApiClient.connect();
				Timber.d("Google is trying to sign in - M");
			}

		}
		else {
			signInRequested = true;

			googleApiClient.disconnect();
			googleApiClient.connect();
			Timber.d("Google is trying to sign in < M");
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Timber.d("onConnected:" + connectionHint);
		if (signInRequested) {
			// the sign-in button asked for this connection: pick the account, its result registers it
			startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 0);
		}
		// Cleared after every connection, so the reconnect in onStart after returning from the
		// picker does not open the picker again.
		signInRequested = false;
		
		Timber.d("Google sign is ok");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions,int[] grantResults) {
		switch (requestCode) {
		case 1001: {
			// An empty grantResults array counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Timber.d("Google permission granted");			
				// go on with the sign-in the button started; its account brings the e-mail address
				signInWithGoogle();
			} 
			else {
				Timber.d("Google permissions denied");		
			}
			return;
		}	
		default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Timber.d("Google sign is pending");
	}

    /**
     * Network work must not run on the main thread, so registration runs on a new thread and reads
     * the profile fields at that moment. A 200 reply stores the account and moves on, any other
     * reply toasts the server's error text, and any exception toasts a connection problem.
     */
    private void sendLoginRequest(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject requestBody = new JSONObject();
                    try {
                        // If a put throws, the request still goes out with the keys added before
                        // it.
                        requestBody.put("api_key", AppUtils.getApiName());
                        requestBody.put("version", "0.1");
                        requestBody.put("email_address", email);
                        requestBody.put("first_name", firstName);
                        // The backend's "name" key carries the last name.
                        requestBody.put("name", lastName);
                        requestBody.put("ext_login_type", loginType);
                        requestBody.put("ext_login_id", externalId);
                        requestBody.put("language", Locale.getDefault().getLanguage());
                        requestBody.put("app_version", AppUtils.getAppVersionCode());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "externalLogin");
                    request.part("body",requestBody.toString());
                    // HttpRequest.ok() is true only for status 200.
                    if (request.ok()) {
                        JSONObject responseObj;
                        try {
                            responseObj = new JSONObject(request.body());

                            userProfile.setFirstName(firstName);
                            userProfile.setName(lastName);
                            userProfile.setEmailAddress(email);
                            // If auth_token or user_id is missing, getString or getInt throws
                            // JSONException. That exception is caught below after the first three
                            // setters already changed userProfile in memory; nothing is saved and
                            // no screen opens.
                            userProfile.setAuthToken(responseObj.getString("auth_token"));
                            userProfile.setUserId(responseObj.getInt("user_id"));
                            // Runs the image download on this worker thread; the stored value is
                            // the image directory path, or null if the download failed.
                            userProfile.setPicture(downloadProfileImage(photoUrl));
                            AlarmDatabase.getInstance().updateUserData(userProfile);

                            app.setUserId(responseObj.getInt("user_id"));
                            app.setAuthToken(responseObj.getString("auth_token"));

                            if (flowType.equals ("stepsLight")) {
                                Intent personalInfoIntent = new Intent(context, PersonalInfoActivity.class);
                                personalInfoIntent.putExtra("type",flowType);
                                personalInfoIntent.putExtra("intro", true);
                                personalInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(personalInfoIntent);
                                finish();
                            }
                            else {
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        JSONObject responseObj;
                        try {
                            responseObj = new JSONObject(request.body());

                            Timber.d("error msg:" + responseObj.getString("error"));
                            Message messageToUser = new Message();
                            // An empty error text falls back to the generic message; a missing
                            // "error" key throws and takes the catch below, which shows the same
                            // message.
                            if (!responseObj.getString("error").isEmpty()) {
                                messageToUser.obj = responseObj.getString("error");
                            }
                            else {
                                messageToUser.obj = getResources().getString(R.string.txt_something_went_wrong);
                            }
                            messageHandler.sendMessage(messageToUser);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message messageToUser = new Message();
                            messageToUser.obj = getResources().getString(R.string.txt_something_went_wrong);
                            messageHandler.sendMessage(messageToUser);
                        }
                    }
                } catch (Exception e) {
                    Message messageToUser = new Message();
                    messageToUser.obj = getResources().getString(R.string.txt_problem_internet_connection);
                    messageHandler.sendMessage(messageToUser);
                }
            }
        }).start();

    }

    /**
     * Decodes the bundled drawable and writes it as the profile picture.
     */
    private void saveDefaultProfileImage(){
        saveProfileImage(BitmapFactory.decodeResource(ActivateScreenActivity.this.getResources(), R.drawable.angel));
    }

	/**
	 * Both branches write imageDir/profile.png, and getDir creates that private directory if
	 * needed. The result is the directory path, not the file path, so readers must append
	 * "profile.png". An empty URL saves the default image instead.
	 */
	public String downloadProfileImage(String imageUrl){
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File profileFile=new File(directory,"profile.png");
		
		if (imageUrl.equals(""))
		{
			saveDefaultProfileImage();
		}
		else {
			InputStream input;
			try {
				input = new URL(imageUrl).openStream();
				OutputStream output = new FileOutputStream (profileFile.getAbsolutePath());
	
				byte[] buffer = new byte[2048];
				int bytesRead = 0;
				// Copies in 2048-byte chunks until read returns -1 at the end of the stream.
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
	
				input.close();
				output.close();
			} catch (IOException e) {
				Timber.d(e);
				// null tells the caller that no picture was stored.
				return null;
			}
		}
		return directory.getAbsolutePath();
	}

	private String saveProfileImage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File profileFile=new File(directory,"profile.png");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(profileFile);
            // Use the compress method on the BitMap object to write image to the OutputStream
            Timber.d("Bitmap count:" + bitmapImage.getByteCount());
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The directory path is returned even when writing failed, since the exception is only
        // printed.
        return directory.getAbsolutePath();
    }

	/**
	 * Skips external sign-in and opens the same screen, with the same extras, as a successful
	 * registration.
	 */
	public void doLoginMail(View v){
		Intent personalInfoIntent = new Intent(this, PersonalInfoActivity.class);
        personalInfoIntent.putExtra("type","stepsLight");
        personalInfoIntent.putExtra("intro", true);
        personalInfoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(personalInfoIntent);
		finish();
	}

	public void doLoginGoogle(View v){
		// Opens the picker directly, without setting signInRequested or checking the accounts
		// permission; the result is handled under request code 0 like the button path.
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		startActivityForResult(signInIntent, 0);	
	}
	
	/**
	 * Opens the activation screen with type "steps".
	 */
	public void doLoginActivate(View v){
		Intent activateIntent = new Intent(this, ActivateActivity.class);
        activateIntent.putExtra("type","steps");
        activateIntent.putExtra("intro", true);
        activateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(activateIntent);
		finish();
	}
	
	@Override
    public void onBackPressed() {
    	// super finishes this activity; ReactionsActivity is then started, so back leads to the
    	// reactions screen.
    	super.onBackPressed();
    	Intent reactionsIntent = new Intent(this, ReactionsActivity.class);
    	reactionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(reactionsIntent);
        finish();
    }

}
