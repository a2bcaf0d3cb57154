/*
 * Offers the login choices (e-mail form, Facebook, Google, activation code and an info screen)
 * and, when debugFlag is off and the screen is not small, immediately hands over to
 * StartIntroActivity instead. A Facebook login fetches the profile through an asynchronous Graph
 * request. A Google login runs from the sign-in button, through a runtime permission check and a
 * fresh GoogleApiClient connection to onConnected, which opens the account picker whose result
 * arrives in onActivityResult. Both paths fill the shared profile fields and then call
 * submitExternalLogin, which registers the user with the backend on a worker thread, stores the
 * token, user id and profile picture, and opens PersonalInfoActivity. Errors from worker threads
 * reach the user as toasts through messageHandler.
 */
package be.elmemex.amicimi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.intro.StartIntroActivity;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.AspectRatioImageView;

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
import timber.log.Timber;

/**
 * Handles clicks for the Google sign-in button and receives the GoogleApiClient connection
 * callbacks that drive the Google part of the login.
 */
public class IntroActivity extends Activity implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Receives every activity result whose request code is neither RC_SIGN_IN nor
     * REQUEST_CODE_RESOLUTION, and passes it on to the Facebook LoginButton callback registered in
     * onCreate.
     */
    CallbackManager callbackManager;

    AmicimiApplication app;

    private Bitmap profileBitmap;
    private ImageView bottomImage;
    private RelativeLayout infoContainer;
    private AspectRatioImageView mainImage, triangleImage;

    private GoogleApiClient googleApiClient;
    /**
     * True while a resolution activity for a failed connection is open, so that onConnectionFailed
     * does not start a second one; onActivityResult sets it back to false.
     */
    private boolean resolvingError = false;
    /**
     * Static so that the handler's toast and the worker thread in submitExternalLogin can use the
     * activity as a Context; it is assigned in onCreate, only after the redirect check.
     */
    private static Context activityContext;
    UserData userProfile;
    /**
     * Filled by the Facebook or the Google path just before submitExternalLogin, whose worker
     * thread reads them; both paths set loginType to "stepsLight", replacing the value taken from
     * the launching intent.
     */
    private String email, firstName, lastName, pictureUrl, externalId, loginProvider, loginType;
    /**
     * Set to true only by startGoogleSignIn; onConnected opens the account picker only while it is
     * true, and onConnectionFailed tries a resolution only while it is true. It is cleared after
     * each connection and whenever a sign-in or resolution result is not RESULT_OK.
     */
    private boolean googleSignInRequested = false;

    /**
     * Opened by tryAmicimiClick; when debugFlag is set, onCreate may replace it depending on
     * AmicimiApplication.appName.
     */
    String websiteUrl = "https://www.app-home.example";

    /**
     * Shows the String carried in a Message's obj field as a long toast, so worker threads can
     * report errors without touching views themselves.
     */
    Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AmicimiApplication) getApplication();

        //check screen size
        if (!AmicimiApplication.debugFlag && !app.isSmallScreen()) {
            // The hand-over to StartIntroActivity happens before any view, handler or
            // GoogleApiClient is set up. Because finish() is called inside onCreate, the platform
            // goes straight to onDestroy, so onStart and onStop never reach the client that was
            // not built.
            Intent startIntroIntent = new Intent(this, StartIntroActivity.class);
            startIntroIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(startIntroIntent);
            finish();
            return;
        }

        messageHandler = new Handler(){
            public void handleMessage(final Message msg) {
                final String text = (String)msg.obj;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activityContext, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        // The title feature has to be requested before setContentView below, otherwise the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activityContext = this;
        // The stored profile is loaded now and updated and written back by submitExternalLogin
        // after a successful registration.
        userProfile = AlarmDatabase.getInstance().getUserData();

        loginType = getIntent().getStringExtra("type");

        // The SDK is initialized before setContentView inflates the layout, which on large screens
        // contains the Facebook LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Only the large layout's extra views are looked up. On small screens bottomImage and
        // infoContainer stay null, which is why every later use of them is guarded by
        // isSmallScreen().
        if (app.isSmallScreen()) {
            setContentView(R.layout.activity_intro_sw);
        } else {
            setContentView(R.layout.activity_intro);

            bottomImage = (ImageView) findViewById(R.id.img_bottom);
            infoContainer = (RelativeLayout) findViewById(R.id.info_container);
        }

        mainImage = (AspectRatioImageView) findViewById(R.id.imageView2);
        triangleImage = (AspectRatioImageView) findViewById(R.id.img_triangle);

        // When debugFlag is set, appName chooses the website link, which views are hidden and the
        // bottom background color; without the flag none of these branches applies.
        if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("permamed"))
            websiteUrl = "http://www.partner-one.example/nl/partner.php";
        if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("valomi"))
            websiteUrl = "http://www.partner-two.example";
        if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("xmark")) {
            if (!app.isSmallScreen())
                infoContainer.setVisibility(View.GONE);
            triangleImage.setVisibility(View.GONE);
        }

        if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("ksg")) {
            if (!app.isSmallScreen()) {
                infoContainer.setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.relBottom)).setBackgroundColor(Color.rgb(205, 223, 0));
            }
            triangleImage.setVisibility(View.GONE);
        }

        // With debugFlag set, the social login buttons and their texts are hidden on large
        // screens, leaving only the other login choices visible.
        if (AmicimiApplication.debugFlag) {
            Timber.d("Theme", "YES " + AmicimiApplication.appName);

            if (!app.isSmallScreen()) {
                LinearLayout socialButtons = (LinearLayout) findViewById(R.id.socialButtons);
                TextView socialText1 = (TextView) findViewById(R.id.socialText1);
                TextView socialText2 = (TextView) findViewById(R.id.socialText2);

                socialButtons.setVisibility(View.GONE);
                socialText1.setVisibility(View.GONE);
                socialText2.setVisibility(View.GONE);
            }
        }

        if (!AmicimiApplication.debugFlag) {
            Timber.d("Theme", "NO");
            websiteUrl = "https://www.app-home.example";
        }

        // Must exist before the LoginButton callback is registered below and before
        // onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();

        // Facebook and Google sign-in are wired up only on large screens, so googleApiClient stays
        // null on small screens; onStart and onStop check the same condition before they use it.
        if (!app.isSmallScreen()) {
            LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(LoginResult loginResult) {
                    loginSuccess(loginResult);
                }

                // Ignores the token inside loginResult and queries the profile with the current
                // access token. The Graph request runs asynchronously, and its callback fills the
                // shared fields and then calls submitExternalLogin.
                public void loginSuccess(LoginResult loginResult) {
                    Timber.d("Facebook login success");
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Timber.d("Facebook response: "+response);
                                    Timber.d("Facebook user: "+object);
                                    if (object == null) {
                                        // the request failed: nothing to register; log out of Facebook as after a registration
                                        LoginManager.getInstance().logOut();
                                        return;
                                    }

                                    Timber.d("Facebook id: "+object.optString("id"));

                                    // optString yields "" for a missing key. The picture URL sits
                                    // under picture.data.url. For example, a response without a
                                    // "picture" object gives pictureUrl "", which
                                    // downloadProfileImage turns into the default photo.
                                    lastName = object.optString("last_name");
                                    firstName = object.optString("first_name");
                                    JSONObject picture = object.optJSONObject("picture");
                                    JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
                                    pictureUrl = pictureData == null ? "" : pictureData.optString("url");
                                    email = object.optString("email");
                                    externalId = object.optString("id");
                                    loginProvider = "FB";
                                    loginType = "stepsLight";

                                    // submitExternalLogin only starts a thread and returns, so the
                                    // logout below runs at once. The registration still goes ahead
                                    // with the fields already copied from the Graph response.
                                    submitExternalLogin();

                                    LoginManager.getInstance().logOut();
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Limits the response to the fields read in onCompleted and asks for a 400x400
                    // picture.
                    parameters.putString("fields", "id,first_name,last_name,email,picture.width(400).height(400)");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                    Timber.d("Facebook login cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    Timber.d("Facebook login error: " + e);
                }
            });

            //for requesting google external login
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                    .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                    .requestEmail()
                    .requestProfile()
                    .build();
            // Connection callbacks and failures come back to this activity; the client connects in
            // onStart and disconnects in onStop.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Google sign-in button clicks are handled in onClick
            findViewById(R.id.sign_in_button).setOnClickListener(this);
        }
    }

    /**
     * Activity request codes: 0 for the Google account picker and 1 for a connection-failure
     * resolution. Any other code goes to the Facebook callback manager. The permission request
     * code 1001 is handled separately in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;
    private static final int RC_SIGN_IN = 0;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Timber.d("onActivityResult:" + requestCode + ":" + resultCode + ":" + data);

        // Result of the account picker opened by onConnected or doLoginGoogle. An unsuccessful
        // GoogleSignInResult registers nothing and only resets resolvingError.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode != RESULT_OK)
                googleSignInRequested = false;

            try {
                // Any exception while reading the result, including on the account, ends in the
                // catch below and shows the Google error text as a toast.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

                if (result.isSuccess()) {
                    //process result
                    GoogleSignInAccount account = result.getSignInAccount();
                    String fullname = account.getDisplayName() == null ? "" : account.getDisplayName();

                    Timber.d("received info: " + fullname + " " + account.getEmail());

                    // a single-word display name has no last name
                    int space = fullname.indexOf(' ');
                    // The display name is split at its first space. For example, "first middle
                    // last" gives firstName "first" and lastName "middle last", and a null display
                    // name gives two empty strings.
                    lastName = space < 0 ? "" : fullname.substring(space + 1);
                    firstName = space < 0 ? fullname : fullname.substring(0, space);

                    if (account.getPhotoUrl() != null)
                        pictureUrl = account.getPhotoUrl().toString();
                    else
                        pictureUrl = "";

                    email = account.getEmail();
                    externalId = account.getId();
                    loginProvider = "GP";
                    loginType = "stepsLight";

                    submitExternalLogin();
                }

                resolvingError = false;

            } catch (Exception e) {

                // Goes through messageHandler, which shows the text as a toast.
                Message msg = new Message();
                msg.obj = getString(R.string.txt_error_google);
                messageHandler.sendMessage(msg);
            }
        } else if (requestCode == REQUEST_CODE_RESOLUTION) {
            // the connection failure's resolution is done: connect again, or give up when it was cancelled
            if (resultCode != RESULT_OK)
                googleSignInRequested = false;
            resolvingError = false;
            googleApiClient.connect();
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.d("onConnectionFailed:" + result);

        // A failure is acted on only after the user asked for a Google sign-in and while no
        // resolution is already running. Failures of the automatic connection from onStart are
        // just logged.
        if (!resolvingError && googleSignInRequested) {

            if (result.hasResolution()) {
                try {
                    // The outcome returns to onActivityResult as REQUEST_CODE_RESOLUTION, which
                    // reconnects. If the resolution intent cannot be sent, the client reconnects
                    // here instead.
                    result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
                    resolvingError = true;
                } catch (IntentSender.SendIntentException e) {
                    Timber.e("Could not resolve ConnectionResult.", e);
                    resolvingError = false;
                    googleApiClient.connect();
                }
            } else {
                Timber.d("connection problem: " + result);
            }

        } else {
            Timber.d("signed-out");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the view and bitmap references when the activity is destroyed.
        mainImage = null;
        bottomImage = null;
        infoContainer = null;
        triangleImage = null;

        profileBitmap = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client exists only on large screens, so connecting and disconnecting are skipped on
        // small ones.
        if (!app.isSmallScreen())
            googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!app.isSmallScreen())
            googleApiClient.disconnect();
    }

    /**
     * Only the Google sign-in button is registered with this listener in onCreate.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                startGoogleSignIn();
                break;
        }
    }

    /**
     * On API 23 and later, a missing GET_ACCOUNTS permission is requested first, and
     * onRequestPermissionsResult calls this method again once it is granted. Otherwise the flag is
     * set and the client is reconnected.
     */
    private void startGoogleSignIn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //sdk is 23+ (use run-time permissions)
            Timber.d("Google sign in, SDK is equal to or later than M");

            //check if permissions need
            if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 1001);
                Timber.d("Requesting Google permissions..");
            } else {
                googleSignInRequested = true;
                // connect() does nothing on a client that is already connected, so disconnecting
                // first makes sure onConnected runs again and sees the flag.
                googleApiClient.disconnect();
                googleApiClient.connect();
                Timber.d("Google is trying to sign in - M");
            }
        } else {
            googleSignInRequested = true;
            googleApiClient.disconnect();
            googleApiClient.connect();
            Timber.d("Google is trying to sign in < M");
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Timber.d("onConnected:" + connectionHint);
        // After a successful resolution the flag is still set, so the reconnection from
        // onActivityResult also reaches the picker.
        if (googleSignInRequested) {
            // the sign-in button asked for this connection: pick the account, its result registers it
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), RC_SIGN_IN);
        }
        // Cleared after every connection, so each button press opens the picker at most once and
        // connections made by onStart never open it.
        googleSignInRequested = false;

        Timber.d("Google sign is ok");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001: {
                // grantResults can be empty when the permission request is interrupted; that case
                // and a denial only log, and no sign-in follows.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.d("Google permission granted");

                    // go on with the sign-in the button started; its account brings the e-mail address
                    startGoogleSignIn();

                } else {
                    Timber.d("Google permissions denied");
                }
                return;
            }
            // Request codes other than 1001 are left to the framework.
            default:super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("Google sign is pending");
    }

    /**
     * Runs the whole registration on a new thread, because both the HTTP call and the picture
     * download do network I/O. The request carries the profile fields as JSON in a part named
     * "body" and goes to the API base URL plus "externalLogin". On success the token, user id and
     * picture path are stored, and the flow moves on. On failure the server's error text, or a
     * generic text, is shown as a toast.
     */
    private void submitExternalLogin() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    JSONObject json = new JSONObject();

                    try {
                        json.put("api_key", AppUtils.getApiName());
                        json.put("version", "0.1");
                        json.put("email_address", email);
                        json.put("first_name", firstName);
                        json.put("name", lastName);
                        json.put("ext_login_type", loginProvider);
                        json.put("ext_login_id", externalId);
                        // Only the language code is sent, for example "nl" for a Dutch locale.
                        json.put("language", Locale.getDefault().getLanguage());
                        json.put("app_version", AppUtils.getAppVersionCode());

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "externalLogin");
                    request.part("body", json.toString());

                    // The library's ok() is true only for HTTP status 200; any other status goes
                    // to the error branch.
                    if (request.ok()) {

                        try {
                            JSONObject jsonResponse = new JSONObject(request.body());

                            userProfile.setFirstName(firstName);
                            userProfile.setName(lastName);
                            userProfile.setEmailAddress(email);
                            userProfile.setAuthToken(jsonResponse.getString("auth_token"));
                            userProfile.setUserId(jsonResponse.getInt("user_id"));
                            // The picture is downloaded on this worker thread; the stored value is
                            // the image directory path, or null when the download failed.
                            userProfile.setPicture(downloadProfileImage(pictureUrl));

                            // The profile is persisted before the application object gets the same
                            // user id and token.
                            AlarmDatabase.getInstance().updateUserData(userProfile);

                            app.setUserId(jsonResponse.getInt("user_id"));
                            app.setAuthToken(jsonResponse.getString("auth_token"));

                            // "stepsLight" continues to PersonalInfoActivity with the same type;
                            // otherwise the screen just closes.
                            if (loginType.equals("stepsLight")) {
                                Intent intent = new Intent(activityContext, PersonalInfoActivity.class);
                                intent.putExtra("type", "stepsLight");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                finish();
                            } else {
                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            JSONObject jsonResponse = new JSONObject(request.body());
                            Timber.d("error msg:"+jsonResponse.getString("error"));

                            Message msg = new Message();

                            // A missing "error" key throws a JSONException and ends in the catch
                            // below, and an empty one falls back to the generic text, so the user
                            // always sees a message.
                            if (!jsonResponse.getString("error").isEmpty()) {
                                msg.obj = jsonResponse.getString("error");
                            } else {
                                msg.obj = getResources().getString(R.string.txt_something_went_wrong);
                            }

                            messageHandler.sendMessage(msg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message msg = new Message();
                            msg.obj = getResources().getString(R.string.txt_something_went_wrong);
                            messageHandler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {
                    // Any other exception, such as a failed connection, is reported as an internet
                    // connection problem.
                    Message msg = new Message();
                    msg.obj = getResources().getString(R.string.txt_problem_internet_connection);
                    messageHandler.sendMessage(msg);
                }
            }
        }).start();
    }


    //saves default photo as profile image
    private void loadDefaultPhoto() {
        // Decodes the bundled drawable and writes it to the same profile.png that a download would
        // fill.
        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.angel);
        saveProfileBitmap(bm);
    }

    //copy website photo link to file and save it as profile image
    public String downloadProfileImage(String url) {
        // Both outcomes write to profile.png inside the app-private "imageDir" directory, which
        // getDir creates when it is missing. The method returns the directory path rather than the
        // file path. An empty URL stores the default photo, and an IOException returns null.
        ContextWrapper cw = new ContextWrapper(getApplicationContext());

        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File profileFile = new File(directory, "profile.png");

        if (url.equals("")) {
            loadDefaultPhoto();
            return directory.getAbsolutePath();
        }

        try {
            InputStream input = new URL(url).openStream();
            OutputStream output = new FileOutputStream(profileFile.getAbsolutePath());
            byte[] data = new byte[2048];
            int count;
            // Copies the stream in chunks of up to 2048 bytes until read returns -1.
            while ((count = input.read(data))!=-1) {
                output.write(data, 0, count);
            }
            input.close();
            output.close();
        }
        catch (IOException e) {
            Timber.d(e);
            return null;
        }

        return directory.getAbsolutePath();
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Errors are only printed, and the
     * directory path is returned either way.
     */
    private String saveProfileBitmap(Bitmap bm) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File profileFile = new File(directory, "profile.png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(profileFile);
            Timber.d("Bitmap count:"+bm.getByteCount());
            // Use the compress method on the BitMap object to write image to the OutputStream
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

    /**
     * Opens the e-mail registration form with type "stepsLight" and closes this screen.
     */
    public void doLoginMail(View v){
        Intent intent = new Intent(this, PersonalInfoActivity.class);
        intent.putExtra("type", "stepsLight");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * Forwards a click from another view to the Facebook LoginButton. Toggling the pressed state
     * and redrawing gives that button visible press feedback.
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
     * Opens the account picker at once, without the permission check and reconnection of
     * startGoogleSignIn; the result is still handled by the RC_SIGN_IN branch of onActivityResult.
     */
    public void doLoginGoogle(View v){
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * Opens activation with type "steps" and closes this screen.
     */
    public void doLoginActivate(View v){
        Intent intent = new Intent(this, ActivateActivity.class);
        intent.putExtra("type", "steps");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }

    /**
     * Opens the info screen without finishing this one, so going back returns here.
     */
    public void doInfo(View v){
        Intent intent = new Intent(this, IntroInfoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void tryAmicimiClick(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
        startActivity(browserIntent);
    }
}
