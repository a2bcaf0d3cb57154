/*
 * Lets a user send the entered e-mail address and phone number to the API's "forgot" endpoint, or
 * switch to the activation screen. onCreate registers this activity as the TextWatcher for both
 * fields, and afterTextChanged keeps the activate button hidden until either field holds text.
 * doLogin builds a JSON payload and sends it on a new thread. Each outcome comes back as a message
 * to the Handler created in onCreate, which shows it as a long toast. On success, or when
 * switching by hand, ActivateActivity is started and this activity finishes.
 */
package be.elmemex.amicimi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import be.elmemex.amicimi.utils.AppUtils;

public class LoginActivity extends FragmentActivity implements TextWatcher {
    private EditText emailField;
    private EditText phoneField;

    /**
     * Holds this activity so the Handler and the worker thread can show toasts and build intents
     * from inside their anonymous classes.
     */
    private Context context;
    AmicimiApplication app;

    private Button activateButton;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        app = (AmicimiApplication)getApplication();

        // Created on the main thread, so it is bound to the main looper; doLogin's worker thread
        // posts each result string here as Message.obj.
        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                String value = (String)inputMessage.obj;
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast.makeText(context, value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        /** GET RID OF THE ACTION BAR */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView, because window features cannot be
        // requested once content has been set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);

        activateButton = (Button)findViewById(R.id.button_activate);
        // Starts hidden; afterTextChanged shows it as soon as either field has text.
        activateButton.setVisibility(View.GONE);

        emailField = (EditText) findViewById(R.id.txtEmail);
        emailField.addTextChangedListener(this);
        phoneField = (EditText) findViewById(R.id.txtPassword);
        phoneField.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields report here, so the check reads both fields rather than s: for example,
        // email "a" and phone "" shows the button, and clearing both hides it again.
        if (emailField.getText().length() > 0 || phoneField.getText().length() > 0)
        {
            activateButton.setVisibility(View.VISIBLE);
        }
        else
        {
            activateButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /** doLogin sends the forgot request with the entered e-mail address and phone number */
    public void doLogin (View view) {
        // The request runs on its own thread because Android does not allow network access on the
        // main thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // A JSONException is only printed, and the request is still sent with whatever
                    // fields were put before it.
                    try {
                        json.put("api_key", AppUtils.getApiName());
                        json.put("version", "0.1");
                        json.put("email_address", emailField.getText());
                        json.put("mphone", phoneField.getText());
                        json.put("app_version", AppUtils.getAppVersionCode());
                        json.put("language", Locale.getDefault().getISO3Language());
                    }  catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String url = AppUtils.getApiBaseUrl() + "forgot";

                    // The JSON is sent as a multipart part named "body" on a GET to the API base
                    // URL plus "forgot".
                    HttpRequest request = HttpRequest.get(url);
                    request.part("body",json.toString());

                    // ok() is true only for HTTP 200; any other status shows the wrong-forgot
                    // message and leaves the user on this screen.
                    if (request.ok() == true) {

                        Message msg = new Message();
                        msg.obj = getResources().getString(R.string.txt_request_sent);
                        handler.sendMessage(msg);

                        // On success the user is sent to ActivateActivity with type "steps", and
                        // this screen closes.
                        Intent intent = new Intent(context, ActivateActivity.class);
                        intent.putExtra("type", "steps");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {

                        Message msg = new Message();
                        msg.obj = getResources().getString(R.string.txt_wrong_forgot);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {

                    // Any exception thrown while building or sending the request ends up here and
                    // is reported as an internet connection problem.
                    Message msg = new Message();
                    msg.obj = getResources().getString(R.string.txt_problem_internet_connection);
                    handler.sendMessage(msg);
                }
            }
        }).start();


    }

    /** doSwitchToActivate opens the activate page */
    public void doSwitchToActivate (View view) {
        // Opens ActivateActivity without a "type" extra, unlike the success path of doLogin, and
        // closes this screen.
        Intent intent = new Intent (this, ActivateActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
