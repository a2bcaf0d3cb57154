package be.elmemex.amicimi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import be.elmemex.amicimi.adapters.ContactAdapter;
import be.elmemex.amicimi.model.Contact;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's emergency contacts, kept as a JSON array in UserData.contacts, listed in a parents
 * section and an other section (as PickContactsActivity shows them). Tapping a contact or an
 * add-contact row opens ContactdetailActivity; every change and the next/save button send the
 * list to the server with updateProfile. Extra "type": "steps" (onboarding, next continues to the
 * press steps) or "settings" (the button saves and closes).
 */
public class ContactsActivity extends Activity {

    private Context context;
    private String screenType;
    private UserData profile;
    private ListView contactListView;
    private ContactAdapter contactsAdapter;
    /** Per list row: the index in UserData.contacts, or -1 for header and add-contact rows. */
    private final List<Integer> rowContactIndex = new ArrayList<>();
    /** Per list row: the relation passed to the detail screen (1 parents, 2 other), 0 for headers. */
    private final List<Integer> rowRelation = new ArrayList<>();
    private ProgressDialog progressDialog;
    Handler messageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_contacts);

        screenType = getIntent().getStringExtra("type");
        if (screenType == null)
            screenType = "settings";
        if (screenType.equals("steps")) {
            ((Button) findViewById(R.id.btnNext)).setText(R.string.txt_next);
        }

        // Senders put the toast text in msg.obj; the handler runs on the main thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        };
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.txt_loading));
        progressDialog.setMessage(getString(R.string.txt_wait));
        progressDialog.setCancelable(false);

        contactListView = (ListView) findViewById(R.id.listView);
        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows have relation 0 and do nothing.
                if (rowRelation.get(position) != 0) {
                    openContactDetail(rowContactIndex.get(position), rowRelation.get(position));
                }
            }
        });
        refreshContacts();
    }

    /** The stored contacts; an empty value gives an empty list. */
    public static ArrayList<Contact> readContacts(String json) {
        ArrayList<Contact> contacts = new Gson().fromJson(json, new TypeToken<ArrayList<Contact>>() {}.getType());
        return contacts != null ? contacts : new ArrayList<Contact>();
    }

    /** Rebuilds the list: parents, an add row, other (any type but the parents label), an add row. */
    private void refreshContacts() {
        profile = AlarmDatabase.getInstance().getUserData();
        ArrayList<Contact> contacts = readContacts(profile.getContacts());
        String parents = getString(R.string.txt_parents);
        rowContactIndex.clear();
        rowRelation.clear();
        contactsAdapter = new ContactAdapter(this);
        for (int relation = 1; relation <= 2; relation++) {
            contactsAdapter.addSection(relation == 1 ? parents : getString(R.string.txt_other));
            addRow(-1, 0);
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                if (parents.equals(contact.getType()) == (relation == 1)) {
                    contactsAdapter.addItem(contact.getFirstName() + " " + contact.getName());
                    addRow(i, relation);
                }
            }
            contactsAdapter.addSeparator(getString(R.string.txt_add_contact));
            addRow(-1, relation);
        }
        contactListView.setAdapter(contactsAdapter);
    }

    private void addRow(int contactIndex, int relation) {
        rowContactIndex.add(contactIndex);
        rowRelation.add(relation);
    }

    /** position -1 adds a contact; relation 1 stores it as a parent, 2 as other. */
    private void openContactDetail(int position, int relation) {
        Intent contactIntent = new Intent(this, ContactdetailActivity.class);
        contactIntent.putExtra("position", position);
        contactIntent.putExtra("relation", relation);
        startActivityForResult(contactIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if (returnIntent != null && "updateListView".equals(returnIntent.getStringExtra("type"))) {
            refreshContacts();
            // The list changed: the server gets it at once, so leaving with back does not lose it.
            sendContacts(false);
        }
    }

    /** Sends the list, then continues onboarding ("steps") or closes ("settings"). */
    public void btnNextClicked(View view) {
        sendContacts(true);
    }

    /**
     * POSTs updateProfile with the stored profile and its contacts (the JSON PersonalInfoActivity
     * sends) on a worker thread. Errors are toasted; with next set, success continues the flow.
     */
    private void sendContacts(final boolean next) {
        if (next)
            progressHandler.sendEmptyMessage(1);
        final UserData userData = AlarmDatabase.getInstance().getUserData();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("api_key", AppUtils.getApiName());
                        request.put("version", "0.1");
                        request.put("auth_token", userData.getAuthToken());
                        request.put("user_id", userData.getUserId());
                        request.put("first_name", userData.getFirstName());
                        request.put("name", userData.getName());
                        request.put("street", userData.getStreet());
                        request.put("number", userData.getNumber());
                        request.put("postal_code", userData.getPostalCode());
                        request.put("city", userData.getCity());
                        request.put("country", userData.getCountry());
                        request.put("phone", userData.getPhone());
                        request.put("email_address", userData.getEmailAddress());
                        request.put("contacts", userData.getContacts());
                        request.put("country_iso", userData.getCountryIso());
                        request.put("language", Locale.getDefault().getLanguage());
                        request.put("device_token", userData.getIdentifier());
                        request.put("app_version", AppUtils.getAppVersionCode());
                    } catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                    }
                    HttpRequest httpReq = HttpRequest.get(AppUtils.getApiBaseUrl() + "updateProfile");
                    httpReq.part("body", request.toString());
                    if (httpReq.ok()) {
                        if (next)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    continueFlow();
                                }
                            });
                    } else {
                        String error = "";
                        try {
                            error = new JSONObject(httpReq.body()).optString("error");
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                        message.obj = !error.isEmpty() ? error : getString(R.string.txt_something_went_wrong);
                        messageHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    message.obj = getString(R.string.txt_problem_internet_connection);
                    messageHandler.sendMessage(message);
                }
                if (next)
                    progressHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * "settings" closes. "steps" goes on to the press steps: with a linked button the test alarm
     * (DoneActivity "stepsalarm", which ends on the home screen); without one onboarding ends on
     * the home screen, as DoneActivity's skip from "stepslong" does.
     */
    private void continueFlow() {
        if (!screenType.equals("steps")) {
            finish();
            return;
        }
        UserData userData = AlarmDatabase.getInstance().getUserData();
        Intent intent;
        if (userData.getMajor() > 0 && userData.getMinor() > 0) {
            intent = new Intent(this, DoneActivity.class);
            intent.putExtra("type", "stepsalarm");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            userData.setState("home");
            AlarmDatabase.getInstance().updateUserData(userData);
            ((AmicimiApplication) getApplication()).startAlarmRepeating();
            intent = new Intent(this, HomeActivity.class);
            intent.putExtra("type", "first");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }

    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                progressDialog.show();
            else
                progressDialog.dismiss();
        }
    };

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }
}
