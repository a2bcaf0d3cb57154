/*
 * Provides a four-digit PIN keypad for flows chosen by the "type" extra: setting a PIN during
 * setup (code1, code1b, code4, code4Light), changing it (code3), and checking it to stop an alarm
 * (code2, codeSmartAlarm), where fingerprint is also offered. Every keypad button calls addDigit,
 * which fills four digit slots and bullet images. On the fourth digit it either compares the
 * AES-encrypted code with the stored profile PIN or calls submitCode. submitCode sends the
 * encrypted PIN and profile to the server on a background thread, saves it locally on success and
 * opens the next setup screen. Toasts and the progress dialog are driven through two handlers so
 * the worker thread can trigger them.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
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
import be.elmemex.amicimi.utils.AesEncryptor;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.PrefsHelper;
import be.elmemex.amicimi.utils.fingerprint.FingerprintCallback;
import be.elmemex.amicimi.utils.fingerprint.FingerprintHelper;

import timber.log.Timber;

import com.github.kevinsawicki.http.HttpRequest;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeActivity extends Activity implements FingerprintCallback {
    ImageView bullet1;
    ImageView bullet2;
    ImageView bullet3;
    ImageView bullet4;
    TextView titleView;
    /**
     * Digit slots filled in order and set to "" when empty; enteredDigits counts the filled slots,
     * from 0 to 4.
     */
    private String digit1;
    private String digit2;
    private String digit3;
    private String digit4;
    private String enteredCode;
    private int enteredDigits;
    private String type;
    /**
     * Read from the intent only for code1 and code1b, and written to the profile after a
     * successful submit.
     */
    private int majorValue;
    private int minorValue;
    /**
     * For code3, 1 means the current PIN is being checked and 2 means the new PIN is being typed.
     */
    private int attempts;
    UserData userProfile;
    private AesEncryptor cipher;
    ProgressDialog progressDialog;
    Handler messageHandler;
    private Context context;
    AmicimiApplication app;
    private RelativeLayout fingerprintLayout;
    FingerprintHelper fingerprintHelper;
    /**
     * Sent back unchanged with every "stopAlarm" result.
     */
    boolean noSnooze;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        // Turns a Message carrying a String into a long toast; the background thread in submitCode
        // posts its results here.
        this.messageHandler = new Handler()
        {
            public void handleMessage(Message msg) {
                final String text = (String) msg.obj;
                runOnUiThread (new Runnable() {
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        app = (AmicimiApplication) this.getApplication();
        // Two layout variants; both must have the same view ids used below.
        if (app.isSmallScreen())
            setContentView(R.layout.activity_code_sw);
        else
            setContentView(R.layout.activity_code);
        this.fingerprintLayout = (RelativeLayout)findViewById(R.id.lin_fingerprint);
        // Registered on the application while open; onDestroy clears it.
        app.codeActivity = this;

        Intent intent = getIntent();
        noSnooze = intent.getBooleanExtra("noSnooze",false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(
                R.string.txt_loading));
        progressDialog
                .setMessage(getResources().getString(R.string.txt_wait));
        progressDialog.setCancelable(false);
        // Callers must pass "type", since it is compared with equals throughout the class.
        type = intent.getStringExtra("type");
        if (type.equals("code1") || type.equals("code1b")) {
            minorValue = intent.getIntExtra("minor", 0);
            majorValue = intent.getIntExtra("major", 0);
        }
        // The encryptor encrypts every entered code before comparison or upload; a construction
        // failure is only logged.
        try {
            this.cipher = new AesEncryptor("REPLACE_WITH_32_BYTE_SECRET_KEY!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        userProfile = AlarmDatabase.getInstance().getUserData();
        enteredDigits = 0;
        attempts = 1;
        digit1 = "";
        digit2 = "";
        digit3 = "";
        digit4 = "";

        bullet1 = (ImageView) findViewById(R.id.bullet1);
        bullet2 = (ImageView) findViewById(R.id.bullet2);
        bullet3 = (ImageView) findViewById(R.id.bullet3);
        bullet4 = (ImageView) findViewById(R.id.bullet4);
        titleView = (TextView) findViewById(R.id.title);

        // Background colour follows the flow: green for setting a PIN, red for stopping an alarm,
        // the main colour for changing a PIN.
        if (type.equals("code1") || type.equals("code1b") || type.equals("code4") || type.equals("code4Light")) {
            titleView.setText(getResources().getString(
                    R.string.txt_insert_code_first_time));
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
            layout.setBackgroundColor(Color.rgb(22, 209, 129));
        } else if (type.equals("code2") || type.equals("codeSmartAlarm")) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
            layout.setBackgroundColor(Color.rgb(233, 53, 64));
        } else if (type.equals("code3")) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
            layout.setBackgroundColor(getResources().getColor(R.color.mainColor));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        stopFingerprintListening();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fingerprint is offered only in the alarm-stop flows and only when the user enabled it. A
        // new helper is created on each resume because onPause stops listening.
        if (PrefsHelper.getUseFingerprint() && (type.equals("code2") || type.equals("codeSmartAlarm"))) {
            this.fingerprintHelper = FingerprintHelper.create(this, this);
            startFingerprintListening();
            fingerprintLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            fingerprintLayout.setVisibility(View.GONE);
        }
    }

    private void startFingerprintListening() {
        if (PrefsHelper.getUseFingerprint()) {
            this.fingerprintHelper.startListening();
        }
    }

    private void stopFingerprintListening() {
        if (this.fingerprintHelper != null) {
            this.fingerprintHelper.stopListening();
        }
    }

    /**
     * Clears the AlarmActivity registration before stopping the alarm; only the "code2" flow calls
     * this.
     */
    private void stopAlarmService() {
        app.setAlarmActivity(null);
        app.stopAlarm(true);
    }

    /**
     * Presses beyond the fourth digit are ignored. Example: 1, 2, 3, 4 fills the four slots and
     * gives enteredCode "1234".
     */
    private void addDigit(String digit) {
        if (enteredDigits < 4) {
            enteredDigits += 1;
            if (enteredDigits == 1) {
                digit1 = digit;
                bullet1.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_vol));
            } else if (enteredDigits == 2) {
                digit2 = digit;
                bullet2.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_vol));

            } else if (enteredDigits == 3) {
                digit3 = digit;
                bullet3.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_vol));
            } else {
                digit4 = digit;
                bullet4.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_vol));
                enteredCode = digit1 + digit2 + digit3 + digit4;
                // Change-PIN flow: the first four digits are checked against the stored PIN. On a
                // match the keypad resets and asks for the new code; on a mismatch the screen
                // closes with no result. The second four digits go to submitCode.
                if (type.equals("code3")) {
                    if (attempts == 1) {
                        String encryptedCode = "";
                        try {
                            encryptedCode = this.cipher.encrypt(enteredCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (encryptedCode.equals(userProfile.getPin()) || userProfile.getPin().equals("")) {
                            attempts += 1;
                            bullet1.setImageDrawable(getResources().getDrawable(
                                    R.drawable.code_leeg));
                            bullet2.setImageDrawable(getResources().getDrawable(
                                    R.drawable.code_leeg));
                            bullet3.setImageDrawable(getResources().getDrawable(
                                    R.drawable.code_leeg));
                            bullet4.setImageDrawable(getResources().getDrawable(
                                    R.drawable.code_leeg));
                            enteredDigits = 0;
                            digit1 = "";
                            digit2 = "";
                            digit3 = "";
                            digit4 = "";
                            titleView.setText(getResources().getString(
                                    R.string.txt_insert_new_code));
                        } else {
                            finish();
                        }
                    } else {
                        submitCode();
                    }
                } else if (type.equals("code1") || type.equals("code1b") || type.equals("code4") || type.equals("code4Light")) {
                    // Setup flows have nothing to compare against, so the code is sent straight to
                    // the server.
                    submitCode();

                } else {
                    // Check-only flows. The result is always RESULT_OK, so the caller tells
                    // success from failure by the "type" extra.
                    Intent returnIntent = new Intent();
                    String encryptedCode = "";
                    try {
                        encryptedCode = this.cipher.encrypt(enteredCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (encryptedCode.equals(userProfile.getPin()) || userProfile.getPin().equals("")) {
                        returnIntent.putExtra("type", "stopAlarm");
                        returnIntent.putExtra("noSnooze", noSnooze);
                        if (type.equals("code2")) {
                            stopAlarmService();
                        }
                    } else {
                        returnIntent = new Intent();
                        Timber.d("wrong pin");
                        returnIntent.putExtra("type", "wrongCode");

                    }
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        }
    }

    private void submitCode() {
        // Message 1 shows the progress dialog; each path through the worker below sends 0 to close
        // it.
        progressHandler.sendEmptyMessage(1);

        Thread t = new Thread(new Runnable() {

            public void run() {
                String encryptedCode = "";
                try {
                    encryptedCode = cipher.encrypt(enteredCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A JSONException is only logged, and the request is still sent with the
                    // fields added before the failure.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("api_key", AppUtils.getApiName());
                        json.put("version", "0.1");
                        json.put("auth_token", userProfile.getAuthToken());
                        json.put("user_id", userProfile.getUserId());
                        json.put("first_name", userProfile.getFirstName());
                        json.put("name", userProfile.getName());
                        json.put("street", userProfile.getStreet());
                        json.put("number", userProfile.getNumber());
                        json.put("postal_code", userProfile.getPostalCode());
                        json.put("city", userProfile.getCity());
                        json.put("country", userProfile.getCountry());
                        json.put("language", Locale.getDefault().getLanguage());
                        json.put("phone", userProfile.getPhone());
                        json.put("email_address", userProfile.getEmailAddress());
                        json.put("pin", encryptedCode);
                        json.put("app_version", AppUtils.getAppVersionCode());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The profile JSON travels as a multipart "body" part to the updateProfile
                    // endpoint.
                    HttpRequest request = HttpRequest
                            .get(AppUtils.getApiBaseUrl() + "updateProfile");
                    request.part("body", json.toString());

                    // For this HTTP library, ok() is true only for status 200; any other status
                    // gives the something-went-wrong toast.
                    if (request.ok()) {
                        // Setup flows store the new PIN. code4Light then branches on the debug
                        // flag: normally it starts the repeating alarm, sets the state to "home"
                        // and opens HomeActivity as a fresh task; in debug it opens AgreeActivity
                        // for the light steps.
                        if (type.equals("code1") || type.equals("code1b") || type.equals("code4") || type.equals("code4Light")) {
                            userProfile.setPin(encryptedCode);
                            if (type.equals("code4Light")) {
                                if (!AmicimiApplication.debugFlag) {
                                    app.startAlarmRepeating();
                                    userProfile.setState("home");

                                    AlarmDatabase.getInstance().updateUserData(userProfile);
                                    Intent activityIntent = new Intent(context,
                                            HomeActivity.class);
                                    activityIntent.putExtra("type", "firstLight");
                                    activityIntent
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(activityIntent);
                                    finish();

                                } else {

                                    AlarmDatabase.getInstance().updateUserData(userProfile);
                                    Intent activityIntent = new Intent(context,
                                            AgreeActivity.class);
                                    activityIntent.putExtra("type", "stepsLight");
                                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(activityIntent);
                                    finish();
                                }
                            } else {
                                // code1 and code4 move the state to "agree"; code1b leaves the
                                // state unchanged.
                                if (!type.equals("code1b")) {
                                    userProfile.setState("agree");
                                }
                            }
                            // Only the code1 flows carry the minor and major values, so only they
                            // save them and turn listening "on".
                            if (type.equals("code1") || type.equals("code1b")) {
                                userProfile.setMinor(minorValue);
                                userProfile.setMajor(majorValue);
                                userProfile.setListen("on");

                            }
                            AlarmDatabase.getInstance().updateUserData(userProfile);
                            // Every setup flow except code4Light continues to ContactsActivity
                            // with type "steps".
                            if (!type.equals("code4Light")) {
                                Intent activityIntent = new Intent(context,
                                        ContactsActivity.class);
                                activityIntent.putExtra("type", "steps");
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(activityIntent);
                                finish();
                            }
                        } else {
                            // Change-PIN flow: store the new PIN, then confirm with a toast below.
                            userProfile.setPin(encryptedCode);
                            AlarmDatabase.getInstance().updateUserData(userProfile);
                        }

                        if (type.equals("code3")) {
                            Message msg = new Message();
                            msg.obj = getString(R.string.txt_pin_changed);
                            messageHandler.sendMessage(msg);
                        }
                        finish();
                        progressHandler.sendEmptyMessage(0);
                    } else {
                        Message msg = new Message();
                        msg.obj = getResources().getString(
                                R.string.txt_something_went_wrong);
                        messageHandler.sendMessage(msg);
                        progressHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    Message msg = new Message();

                    msg.obj = getResources().getString(
                            R.string.txt_problem_internet_connection);
                    messageHandler.sendMessage(msg);
                    progressHandler.sendEmptyMessage(0);
                }
            }
        });
        t.start();
    }

    /**
     * what == 1 shows the dialog and any other value closes it; exceptions from either call are
     * swallowed.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            try {
                if (msg.what == 1)
                    progressDialog.show();
                else {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {

            }

        }
    };

    /**
     * A showing dialog is dismissed before the window goes away, and the application's reference
     * to this screen is cleared.
     */
    @Override
    protected void onDestroy() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        app.codeActivity = null;
        super.onDestroy();
    }

    public void btn1Clicked(View v) {
        addDigit("1");
    }

    public void btn2Clicked(View v) {
        addDigit("2");
    }

    public void btn3Clicked(View v) {
        addDigit("3");
    }

    public void btn4Clicked(View v) {
        addDigit("4");
    }

    public void btn5Clicked(View v) {
        addDigit("5");
    }

    public void btn6Clicked(View v) {
        addDigit("6");
    }

    public void btn7Clicked(View v) {
        addDigit("7");
    }

    public void btn8Clicked(View v) {
        addDigit("8");
    }

    public void btn9Clicked(View v) {
        addDigit("9");
    }

    public void btn0Clicked(View v) {
        addDigit("0");
    }

    /**
     * Clears the most recently filled slot. Example: with 3 digits the count drops to 2 and digit3
     * and bullet3 are cleared; with 0 digits nothing happens.
     */
    public void btnDelClicked(View v) {
        if (enteredDigits > 0) {
            enteredDigits -= 1;
            if (enteredDigits == 0) {
                digit1 = "";
                bullet1.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_leeg));
            } else if (enteredDigits == 1) {
                digit2 = "";
                bullet2.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_leeg));
            } else if (enteredDigits == 2) {
                digit3 = "";
                bullet3.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_leeg));
            } else {
                digit4 = "";
                bullet4.setImageDrawable(getResources().getDrawable(
                        R.drawable.code_leeg));
            }
        }
    }

    @Override
    public void onNoFingerprintHardware() {
        Timber.d("onNoFingerPrintHardwareFound");
    }

    @Override
    public void onNoFingerprintRegistered() {
        Timber.d("onNoFingerPrintRegistered");
    }

    @Override
    public void onBelowMarshmallow() {
        Timber.d("onBelowMarshmallow");
    }

    @Override
    public void onAuthSuccess(FingerprintManager.CryptoObject cryptoObject) {
        Timber.d("onAuthSuccess");
        Intent returnIntent = new Intent();
        returnIntent.putExtra("type", "stopAlarm");
        returnIntent.putExtra("noSnooze", noSnooze);
        if (type.equals("code2")) {
            stopAlarmService();
        }
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    @Override
    public void onAuthError(int errMsgId, String errString) {
        switch (errMsgId) {
            case FingerprintHelper.CANNOT_RECOGNIZE_ERROR:
                Timber.d("CANNOT_RECOGNIZE_ERROR");
                break;

            case FingerprintHelper.NON_RECOVERABLE_ERROR:
                Timber.d("NON_RECOVERABLE_ERROR");
                break;

            case FingerprintHelper.RECOVERABLE_ERROR:
                Timber.d("RECOVERABLE_ERROR");
                break;

            default:
                break;
        }
    }

}
