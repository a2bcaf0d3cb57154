package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import be.elmemex.amicimi.intro.ActivateScreenActivity;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;

/**
 * Activation of an existing account: the e-mail address and mobile phone number (the two values the
 * forgot request of LoginActivity names) are posted to the activate endpoint. The answered auth_token
 * and user_id are stored, the state becomes "info" and PersonalInfoActivity opens in steps mode.
 * While this screen is open the state is "activate", so MainActivity brings a restart back here.
 */
public class ActivateActivity extends Activity {

    private EditText emailField;
    private EditText phoneField;
    private Context context;
    private boolean fromIntro;
    AmicimiApplication app;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        app = (AmicimiApplication) getApplication();

        // Created on the main thread; the request thread posts the text to toast in msg.obj.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        };

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_activate);

        // "type" is "steps" or missing (MainActivity, LoginActivity); both lead to the steps flow.
        fromIntro = getIntent().getBooleanExtra("intro", false);

        UserData profile = AlarmDatabase.getInstance().getUserData();
        profile.setState("activate");
        AlarmDatabase.getInstance().updateUserData(profile);

        emailField = (EditText) findViewById(R.id.txtEmail);
        emailField.setText(profile.getEmailAddress());
        phoneField = (EditText) findViewById(R.id.txtPhone);
        phoneField.setText(profile.getPhone());
    }

    /** doActivate posts the entered e-mail address and phone number to the activate endpoint */
    public void doActivate(View view) {
        final String email = emailField.getText().toString().trim();
        final String phone = phoneField.getText().toString().trim();
        if (email.isEmpty()) {
            showMessage(getString(R.string.txt_req_email));
            return;
        } else if (phone.isEmpty()) {
            showMessage(getString(R.string.txt_req_phone));
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("api_key", AppUtils.getApiName());
                    json.put("version", "0.1");
                    json.put("email_address", email);
                    json.put("mphone", phone);
                    json.put("language", Locale.getDefault().getLanguage());
                    json.put("app_version", AppUtils.getAppVersionCode());

                    HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "activate");
                    request.part("body", json.toString());

                    if (request.ok()) {
                        JSONObject response = new JSONObject(request.body());
                        UserData profile = AlarmDatabase.getInstance().getUserData();
                        profile.setAuthToken(response.getString("auth_token"));
                        profile.setUserId(response.getInt("user_id"));
                        profile.setEmailAddress(email);
                        profile.setPhone(phone);
                        // MainActivity routes "info" to PersonalInfoActivity in steps mode.
                        profile.setState("info");
                        AlarmDatabase.getInstance().updateUserData(profile);
                        app.setUserId(profile.getUserId());
                        app.setAuthToken(profile.getAuthToken());

                        Intent intent = new Intent(context, PersonalInfoActivity.class);
                        intent.putExtra("type", "steps");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // The server's error text when it gives one, else the generic message.
                        String error = "";
                        try {
                            error = new JSONObject(request.body()).optString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showMessage(error.isEmpty() ? getString(R.string.txt_something_went_wrong) : error);
                    }
                } catch (Exception e) {
                    showMessage(getString(R.string.txt_problem_internet_connection));
                }
            }
        }).start();
    }

    /** doForgot opens LoginActivity, where a user without an activation asks for one */
    public void doForgot(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /** Back leaves the activation: the state returns to "intro" and the intro screen opens again. */
    @Override
    public void onBackPressed() {
        UserData profile = AlarmDatabase.getInstance().getUserData();
        profile.setState("intro");
        AlarmDatabase.getInstance().updateUserData(profile);
        Intent intent = new Intent(this, fromIntro ? ActivateScreenActivity.class : IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showMessage(String text) {
        Message msg = new Message();
        msg.obj = text;
        handler.sendMessage(msg);
    }
}
