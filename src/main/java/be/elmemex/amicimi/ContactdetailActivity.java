package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import be.elmemex.amicimi.model.Contact;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Adds or edits one emergency contact in UserData.contacts. Extras: "position" (index in the
 * stored list, -1 = new contact) and optionally "relation" (1 parents, 2 other), which sets the
 * stored type to the txt_parents / txt_other label; without it an edited contact keeps its type and
 * a new one is "other". Saving returns type "updateListView" to the caller (started for result).
 */
public class ContactdetailActivity extends Activity {

    EditText firstNameField, lastNameField, emailField, phoneField;
    private int position;
    private int relation;
    private ArrayList<Contact> contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_contactdetail);

        position = getIntent().getIntExtra("position", -1);
        relation = getIntent().getIntExtra("relation", 0);
        contacts = ContactsActivity.readContacts(AlarmDatabase.getInstance().getUserData().getContacts());
        if (position >= contacts.size())
            position = -1;

        firstNameField = (EditText) findViewById(R.id.txtFirstName);
        lastNameField = (EditText) findViewById(R.id.txtName);
        emailField = (EditText) findViewById(R.id.txtEmail);
        phoneField = (EditText) findViewById(R.id.txtPhone);
        if (position >= 0) {
            Contact contact = contacts.get(position);
            firstNameField.setText(contact.getFirstName());
            lastNameField.setText(contact.getName());
            emailField.setText(contact.getEmail());
            phoneField.setText(contact.getPhone());
        }
    }

    /** First name and phone are required; every key is stored (empty when not filled in). */
    public void doSave(View view) {
        String firstName = firstNameField.getText().toString().trim();
        String phone = phoneField.getText().toString().trim();
        if (firstName.isEmpty()) {
            Toast.makeText(this, R.string.txt_req_firstname, Toast.LENGTH_LONG).show();
            return;
        }
        if (phone.isEmpty()) {
            Toast.makeText(this, R.string.txt_req_phone, Toast.LENGTH_LONG).show();
            return;
        }
        Contact contact = new Contact(emailField.getText().toString().trim(),
                lastNameField.getText().toString().trim(), firstName, phone, false);
        if (relation == 1) {
            contact.setType(getString(R.string.txt_parents));
        } else if (relation == 2 || position < 0 || contacts.get(position).getType() == null) {
            contact.setType(getString(R.string.txt_other));
        } else {
            contact.setType(contacts.get(position).getType());
        }
        if (position >= 0) {
            contacts.set(position, contact);
        } else {
            contacts.add(contact);
        }

        UserData profile = AlarmDatabase.getInstance().getUserData();
        profile.setContacts(new Gson().toJson(contacts));
        AlarmDatabase.getInstance().updateUserData(profile);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("type", "updateListView");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void closeView(View view) {
        finish();
    }
}
