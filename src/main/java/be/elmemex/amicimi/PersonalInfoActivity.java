/*
 * Shows an editable personal profile form, filled in from the locally stored user data, and saves
 * it to the backend on a worker thread. The launching intent's type extra picks the flow. The
 * "steps" and "stepsLight" onboarding flows check required fields and then move on to the picture
 * screen. Any other type updates the profile and closes. A stepsLight user with no auth token is
 * first registered through the external login endpoint. Two main-thread handlers link the worker
 * to the UI, one showing or hiding the progress dialog and the other showing toasts, and local
 * storage is written only after the server accepts the request.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import be.elmemex.amicimi.intro.ActivateScreenActivity;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Implements the spinner selection listener with empty callbacks; the chosen country is read from
 * the spinner position at save time instead.
 */
public class PersonalInfoActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Request code handed to the Play Services error dialog in showErrorDialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1001;

    /**
     * Form inputs. doSave reads them from the worker thread, first to build the request and then,
     * after a successful reply, to copy their text into profile.
     */
    EditText firstNameField, lastNameField, streetField, houseNumberField, postalCodeField, cityField,
            emailField, phoneField;
    Spinner countrySpinner;
    /**
     * Shared user record from AlarmDatabase. Its fields are overwritten from the form only after
     * the server replies with success, then written back through updateUserData, so a failed save
     * leaves the stored record as it was.
     */
    UserData profile;
    /**
     * Created in onCreate on the main thread; the worker sends Messages whose obj is the String to
     * toast.
     */
    Handler messageHandler;
    ProgressDialog progressDialog;
    /**
     * Value of the type extra; in doSave it decides the validation, the endpoint and the next
     * screen.
     */
    private String screenType;
    /**
     * Set once in onCreate from whether the stored auth token is empty; together with stepsLight
     * it selects the external login path.
     */
    private boolean noAuthToken;
    private Context context;

    /**
     * True only when the intent carried intro=true; onBackPressed then returns to the activation
     * screen whatever the login state.
     */
    boolean fromIntro = false;

    /**
     * Builds the screen in this order: toast handler, full-screen window, intent extras, progress
     * dialog, form values, country spinner, then Play Services registration. The order matters
     * because the profile must be loaded before the fields and spinner are filled from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        messageHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // obj must be a String; each sender in this class puts a message text there.
                final String text = (String)msg.obj;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();                    }
                });
            }
        };

        // Android requires requestWindowFeature to run before setContentView, otherwise it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_personal_info);

        Intent startIntent = getIntent();
        // The intent must carry a type extra, because it is compared with equals right away and a
        // null would throw. Both onboarding types relabel the action button as next.
        screenType = startIntent.getStringExtra("type");
        if (screenType.equals("steps")) {
            Button next = (Button)findViewById(R.id.button1);
            next.setText(getResources().getString(R.string.txt_next));
        } else if (screenType.equals("stepsLight")) {
            Button next = (Button)findViewById(R.id.button1);
            next.setText(getResources().getString(R.string.txt_next));
        }
        if (startIntent.hasExtra("intro"))
            fromIntro = startIntent.getBooleanExtra("intro", false);
        // Loaded once here; doSave and onBackPressed later work on this same object.
        profile = AlarmDatabase.getInstance().getUserData();
        progressDialog = new ProgressDialog(PersonalInfoActivity.this);
        progressDialog.setTitle(getResources().getString(R.string.txt_loading));
        progressDialog.setMessage(getResources().getString(R.string.txt_wait));
        progressDialog.setCancelable(false);
        // An empty stored token marks a user who has not logged in yet; getAuthToken is expected
        // to return a non-null string here.
        if (profile.getAuthToken().equals("")) {
            noAuthToken = true;
        } else {
            noAuthToken = false;
        }
        lastNameField = (EditText)findViewById(R.id.txtName);
        lastNameField.setText(profile.getName());
        firstNameField = (EditText)findViewById(R.id.txtFirstName);
        firstNameField.setText(profile.getFirstName());
        streetField = (EditText)findViewById(R.id.txtStreet);
        streetField.setText(profile.getStreet());
        houseNumberField = (EditText)findViewById(R.id.txtNr);
        houseNumberField.setText(profile.getNumber());
        postalCodeField = (EditText)findViewById(R.id.txtPostal);
        postalCodeField.setText(profile.getPostalCode());
        cityField = (EditText)findViewById(R.id.txtCity);
        cityField.setText(profile.getCity());

        // Item order is a contract: index 0 is Belgium and index 1 is the Netherlands, matching
        // the switch below and getSelectedCountryCode.
        List<String> countries = new ArrayList<>();
        countries.add(getResources().getString(R.string.txt_belgium));
        countries.add(getResources().getString(R.string.txt_netherlands));

        countrySpinner = (Spinner)findViewById(R.id.spinnerCountry);
        countrySpinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, countries);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(spinnerArrayAdapter);
        // Uses the stored ISO code first. When that code is null or empty, it guesses from the
        // stored country name. For example, a stored country "Nederland" with no ISO gives NL and
        // selects index 1.
        String iso = profile.getCountryIso();
        if (iso == null)
            iso = detectCountryCode();
        else if (iso.equals(""))
            iso = detectCountryCode();
        // Any code other than NL, including an empty or unknown one such as DE, ends on index 0
        // (Belgium).
        if (!iso.equals("")) {
            switch (iso) {
                case "BE":
                    countrySpinner.setSelection(0);
                    break;
                case "NL":
                    countrySpinner.setSelection(1);
                    break;
                default:
                    countrySpinner.setSelection(0);
                    break;
            }
        } else {
            countrySpinner.setSelection(0);
        }

        emailField = (EditText)findViewById(R.id.txtEmail);
        emailField.setText(profile.getEmailAddress());
        phoneField = (EditText)findViewById(R.id.txtPhone);
        phoneField.setText(profile.getPhone());

        // The registration service starts only when Play Services report success; otherwise
        // checkPlayServices has already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Maps a free-text country name to an ISO code by a case-insensitive prefix: "be" gives BE,
     * "ned" gives NL, and anything else or null gives empty. For example, "Belgie" gives BE, while
     * "Netherlands" gives empty because it does not start with "ned".
     */
    private String detectCountryCode() {
        String country = profile.getCountry();
        if (country == null)
            return "";
        if (country.toLowerCase().startsWith("be"))
            return "BE";
        else if (country.toLowerCase().startsWith("ned"))
            return "NL";
        else
            return "";
    }
    /**
     * Reverses the spinner order. It returns empty only when the position falls outside 0..1, for
     * example an invalid position when nothing is selected, and the onboarding checks reject that
     * case.
     */
    private String getSelectedCountryCode() {
        String countryCode = "";
        switch (countrySpinner.getSelectedItemPosition()) {
            case 0:
                countryCode = "BE";
                break;
            case 1:
                countryCode = "NL";
                break;
            default:
                countryCode = "";
                break;
        }
        return countryCode;
    }
    /**
     * Shows the progress dialog through progressHandler, then does all JSON and network work on a
     * new thread so the main thread never blocks. Each branch below ends by sending 0 to dismiss
     * the dialog, and failures reach the user as toasts through messageHandler.
     */
    public void doSave(View view) {
        progressHandler.sendEmptyMessage(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If a put fails, the JSONException is only printed, and the request still
                    // goes out with the fields added up to that point.
                    JSONObject request = new JSONObject();
                    try
                    {
                        request.put("api_key", AppUtils.getApiName());
                        request.put("version", "0.1");
                        request.put("auth_token",profile.getAuthToken());
                        request.put("user_id", profile.getUserId());
                        request.put("first_name", firstNameField.getText());
                        request.put("name", lastNameField.getText());
                        request.put("street", streetField.getText());
                        request.put("number", houseNumberField.getText());
                        request.put("postal_code", postalCodeField.getText());
                        request.put("city", cityField.getText());
                        request.put("country", countrySpinner.getSelectedItem().toString());
                        request.put("phone", phoneField.getText());
                        request.put("email_address", emailField.getText());
                        request.put("contacts", profile.getContacts());
                        request.put("country_iso", getSelectedCountryCode());
                        request.put("language", Locale.getDefault().getLanguage());
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        request.put("device_token", profile.getIdentifier());
                        request.put("app_version", AppUtils.getAppVersionCode());
                    }catch (JSONException jsonEx){
                        jsonEx.printStackTrace();
                    }
                    // Routing: type steps, and stepsLight with a token, go to the validating
                    // branch further down. stepsLight without a token goes to externalLogin, and
                    // any other type goes to a plain updateProfile.
                    if (!screenType.equals("steps") && (!screenType.equals("stepsLight") || noAuthToken)) {
                        HttpRequest httpReq;
                        if (screenType.equals("stepsLight") && noAuthToken) {
                            // Registers or logs in the user by email. These extra puts sit outside
                            // the inner try, so a JSONException here reaches the outer catch and
                            // shows the connection-problem toast.
                            httpReq = HttpRequest.get(AppUtils.getApiBaseUrl() + "externalLogin");
                            request.put("ext_login_type","email");
                            request.put("ext_login_id", "fromemail");
                            request.put("app_version",AppUtils.getAppVersionCode());
                            // The JSON string travels as a form part named body. In this
                            // HttpRequest library, ok() is true only for an HTTP 200 status.
                            httpReq.part("body", request.toString());
                            if (httpReq.ok()) {
                                try {
                                    // The reply must hold user_id and auth_token. Both go into
                                    // profile before it is saved, so the stored record and the
                                    // application object carry the new login together.
                                    JSONObject response = new JSONObject(httpReq.body());
                                    Timber.d("user_id:" + response.getInt("user_id"));
                                    profile.setAuthToken(response.getString("auth_token"));
                                    profile.setUserId(response.getInt("user_id"));
                                    profile.setFirstName(firstNameField.getText().toString());
                                    profile.setName(lastNameField.getText().toString());
                                    profile.setStreet(streetField.getText().toString());
                                    profile.setNumber(houseNumberField.getText().toString());
                                    profile.setPostalCode(postalCodeField.getText().toString());
                                    profile.setCity(cityField.getText().toString());
                                    profile.setCountry(countrySpinner.getSelectedItem().toString());
                                    profile.setPhone(phoneField.getText().toString());
                                    profile.setEmailAddress(emailField.getText().toString());
                                    profile.setCountryIso(getSelectedCountryCode());
                                    AlarmDatabase.getInstance().updateUserData(profile);
                                    ((AmicimiApplication) getApplication()).setUserId(profile.getUserId());
                                    ((AmicimiApplication) getApplication()).setAuthToken(profile.getAuthToken());
                                    // Continues onboarding on the picture screen in stepsLight
                                    // mode, and this screen closes.
                                    Intent intent = new Intent(context, PictureActivity.class);
                                    intent.putExtra("type", "stepsLight");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } catch (JSONException jsonEx) {
                                    jsonEx.printStackTrace();
                                }
                            } else {
                                // Error replies are read as JSON with an error string. An empty
                                // string gives the generic message, and a body that is not JSON or
                                // has no error key also falls through to the generic message in
                                // the catch.
                                try {
                                    JSONObject response = new JSONObject(httpReq.body());
                                    Timber.d("error msg:" + response.getString("error"));
                                    Message message = new Message();
                                    if (!response.getString("error").isEmpty()) {
                                        message.obj = response.getString("error");
                                    } else {
                                        message.obj = getResources().getString(R.string.txt_something_went_wrong);
                                    }
                                    messageHandler.sendMessage(message);
                                } catch (JSONException jsonEx) {
                                    jsonEx.printStackTrace();
                                    Message message = new Message();
                                    message.obj = getResources().getString(R.string.txt_something_went_wrong);
                                    messageHandler.sendMessage(message);
                                }
                            }
                            // Dismisses the dialog after both outcomes, including the success path
                            // that already called finish().
                            progressHandler.sendEmptyMessage(0);
                        } else {
                            // Plain profile update for types other than the onboarding ones; on
                            // success the form is copied into profile, saved, and the screen
                            // closes.
                            httpReq = HttpRequest.get(AppUtils.getApiBaseUrl() + "updateProfile");
                            httpReq.part("body", request.toString());
                            if (httpReq.ok()) {
                                try {
                                    JSONObject response = new JSONObject(httpReq.body());
                                    profile.setFirstName(firstNameField.getText().toString());
                                    profile.setName(lastNameField.getText().toString());
                                    profile.setStreet(streetField.getText().toString());
                                    profile.setNumber(houseNumberField.getText().toString());
                                    profile.setPostalCode(postalCodeField.getText().toString());
                                    profile.setCity(cityField.getText().toString());
                                    profile.setCountry(countrySpinner.getSelectedItem().toString());
                                    profile.setPhone(phoneField.getText().toString());
                                    profile.setEmailAddress(emailField.getText().toString());
                                    profile.setCountryIso(getSelectedCountryCode());
                                    AlarmDatabase.getInstance().updateUserData(profile);
                                    finish();
                                } catch (JSONException jsonEx) {
                                    jsonEx.printStackTrace();
                                }
                            } else {
                                try {
                                    JSONObject response = new JSONObject(httpReq.body());
                                    Timber.d("error msg:" + response.getString("error"));
                                    Message message = new Message();
                                    if (!response.getString("error").isEmpty()) {
                                        message.obj = response.getString("error");
                                    } else {
                                        message.obj = getResources().getString(R.string.txt_something_went_wrong);
                                    }
                                    messageHandler.sendMessage(message);
                                } catch (JSONException jsonEx) {
                                    jsonEx.printStackTrace();
                                    Message message = new Message();
                                    message.obj = getResources().getString(R.string.txt_something_went_wrong);
                                    messageHandler.sendMessage(message);
                                }
                            }
                            progressHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // Onboarding checks run before any request, in this order: country, first
                        // name, last name, phone, email, street, postal code, city. Only the first
                        // missing one is toasted. matches("") is true only for an empty string, so
                        // a field holding spaces passes.
                        if (screenType.equals("steps")) {
                            Timber.d("firstname: " + firstNameField.getText());
                            if (getSelectedCountryCode().equals("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_country);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (firstNameField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_firstname);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (lastNameField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_lastname);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (phoneField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_phone);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (emailField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_email);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (streetField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_street);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (postalCodeField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_postal);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (cityField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_city);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            }
                        }
                        // The stepsLight flow needs only country, first name, last name and email;
                        // phone and address may stay empty.
                        if (screenType.equals("stepsLight")) {
                            if (getSelectedCountryCode().equals("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_country);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (firstNameField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_firstname);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (lastNameField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_lastname);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            } else if (emailField.getText().toString().matches("")) {
                                Message message = new Message();
                                message.obj = getString(R.string.txt_req_email);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                                return;
                            }
                        }
                        // Reached only after validation passes for an onboarding type; the same
                        // request body is sent to updateProfile.
                        HttpRequest httpReq = HttpRequest.get(AppUtils.getApiBaseUrl() + "updateProfile");
                        httpReq.part("body", request.toString());
                        if (httpReq.ok()) {
                            try {
                                JSONObject response = new JSONObject(httpReq.body());
                                profile.setFirstName(firstNameField.getText().toString());
                                profile.setName(lastNameField.getText().toString());
                                profile.setStreet(streetField.getText().toString());
                                profile.setNumber(houseNumberField.getText().toString());
                                profile.setPostalCode(postalCodeField.getText().toString());
                                profile.setCity(cityField.getText().toString());
                                profile.setCountry(countrySpinner.getSelectedItem().toString());
                                profile.setPhone(phoneField.getText().toString());
                                profile.setCountryIso(getSelectedCountryCode());
                                profile.setEmailAddress(emailField.getText().toString());
                                // Only the full steps flow sets the stored state to picture before
                                // saving.
                                if (screenType.equals("steps"))
                                    profile.setState("picture");
                                AlarmDatabase.getInstance().updateUserData(profile);
                                // Both onboarding types open PictureActivity and pass on the same
                                // type they arrived with.
                                if (screenType.equals("steps")) {
                                    Intent intent = new Intent(context, PictureActivity.class);
                                    intent.putExtra("type", "steps");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                                else if (screenType.equals("stepsLight")) {
                                    Intent intent = new Intent(context, PictureActivity.class);
                                    intent.putExtra("type", "stepsLight");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    finish();
                                }
                                progressHandler.sendEmptyMessage(0);
                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                                progressHandler.sendEmptyMessage(0);
                            }
                        } else {
                            try {
                                JSONObject response = new JSONObject(httpReq.body());
                                Timber.d("error msg:" + response.getString("error"));
                                Message message = new Message();
                                if (!response.getString("error").isEmpty()) {
                                    message.obj = response.getString("error");
                                } else {
                                    message.obj = getResources().getString(R.string.txt_something_went_wrong);
                                }
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                                Message message = new Message();
                                message.obj = getResources().getString(R.string.txt_something_went_wrong);
                                messageHandler.sendMessage(message);
                                progressHandler.sendEmptyMessage(0);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Message message = new Message();
                    message.obj = getResources().getString(R.string.txt_problem_internet_connection);
                    messageHandler.sendMessage(message);
                    progressHandler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

	/**
	 * The field initializer runs while the activity is built on the main thread, so this handler
	 * belongs to the main looper and the worker can post to it. what 1 shows the dialog and any
	 * other value dismisses it; exceptions are swallowed, for example when showing or dismissing
	 * after the window is gone.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1)
					progressDialog.show();
				else
					progressDialog.dismiss();
			} catch (Exception e) {}
		}
	};



    /**
     * Dismisses a dialog that is still showing so its window is not left attached after the
     * activity is destroyed, for example when a save finishes the screen or back is pressed
     * mid-save.
     */
    @Override
    protected void onDestroy() {
        try {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Selection changes need no handling, because doSave reads the spinner position directly.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    /**
     * Returns true only on SUCCESS. A recoverable status shows the Play Services resolution dialog
     * and keeps the screen open. Any other status shows a toast and finishes the activity. Because
     * onCreate calls this, a false result means the registration service is not started.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // 0 means Play Services are available
        if(status != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showErrorDialog(status);
            } else {
                Toast.makeText(this, getResources().getString(R.string.device_not_supported),
                        Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }
    /**
     * Shows the standard Play Services dialog for the given status code, tagged with
     * PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
    }

    /**
     * Reads the token from profile again rather than using noAuthToken. Arriving from the intro
     * always leads to the activation screen. Otherwise a user with no token is sent to
     * IntroActivity, and a logged-in user gets normal back navigation.
     */
    @Override
    public void onBackPressed() {
        if (profile.getAuthToken().equals("")) {
            if (fromIntro) {
                Intent intent = new Intent(this, ActivateScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else{
                Intent intent = new Intent(this, IntroActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        } else {
            if (fromIntro) {
                Intent intent = new Intent(this, ActivateScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else
                super.onBackPressed();
        }
    }
}
