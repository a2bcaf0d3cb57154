/*
 * Shows and saves the user's free-text medical information and blood type from the stored profile.
 * onCreate loads the profile from AlarmDatabase, fills the text field and selects the spinner
 * entry that matches the stored blood type; doSave writes both values back. The intent's "type"
 * extra chooses the flow. In "steps" mode the button reads next, and saving moves the profile
 * state to "done" and opens DoneActivity. Otherwise saving just closes the screen.
 */
package be.elmemex.amicimi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;

public class MedicalActivity extends Activity {

    EditText medicalField;
    UserData profile;
    Spinner bloodTypeSpinner;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** GET RID OF THE ACTION BAR */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_medical);

        /** Get the type that is added in the intent */
        type = getIntent().getStringExtra("type");

        // The same profile object is kept in a field, edited in doSave and written back there.
        profile = AlarmDatabase.getInstance().getUserData();

        medicalField = (EditText) findViewById(R.id.txtMedical);
        medicalField.setText(profile.getMedicalInfo());

        bloodTypeSpinner = (Spinner) findViewById(R.id.blood_type);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.bloodtype_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        bloodTypeSpinner.setAdapter(adapter);

        // Positions 1 to 8 must match the order of R.array.bloodtype_list, and position 0 stands
        // for no blood type. A stored value not listed here, such as "", leaves the spinner at
        // position 0.
        if (profile.getBloodType().equals("A+")) {
            bloodTypeSpinner.setSelection(1);
        } else if (profile.getBloodType().equals("A-")) {
            bloodTypeSpinner.setSelection(2);
        } else if (profile.getBloodType().equals("B+")) {
            bloodTypeSpinner.setSelection(3);
        } else if (profile.getBloodType().equals("B-")) {
            bloodTypeSpinner.setSelection(4);
        } else if (profile.getBloodType().equals("AB+")) {
            bloodTypeSpinner.setSelection(5);
        } else if (profile.getBloodType().equals("AB-")) {
            bloodTypeSpinner.setSelection(6);
        } else if (profile.getBloodType().equals("O+")) {
            bloodTypeSpinner.setSelection(7);
        } else if (profile.getBloodType().equals("O-")) {
            bloodTypeSpinner.setSelection(8);
        }

        /** In steps mode the button shows the "next" text */
        if (type.equals("steps")) {
            ((Button) findViewById(R.id.button1)).setText(getResources().getString(R.string.txt_next));
        }
    }

    public void doSave(View view) {

        /** Look up what kind of blood type was chosen */
        String bloodTypeValue = "";

        // Position 0 keeps the empty string, so an unset spinner stores "". Any other position
        // stores that entry's text, which onCreate must map back to the same position on the next
        // visit.
        if (!(bloodTypeSpinner.getSelectedItemPosition() == 0)) {
            bloodTypeValue = bloodTypeSpinner.getSelectedItem().toString();
        }

        /** If we are in steps mode, store and head to next page */
        if (type.equals("steps")) {
            /** Store the medical data */
            profile.setMedicalInfo(medicalField.getText().toString());
            profile.setBloodType(bloodTypeValue);
            // Moving to "done" makes MainActivity open DoneActivity with type "steps" on the next
            // launch.
            profile.setState("done");

            AlarmDatabase.getInstance().updateUserData(profile);

            Intent intent = new Intent(this, DoneActivity.class);
            intent.putExtra("type", "steps");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            /** Store the medical data */
            profile.setMedicalInfo(medicalField.getText().toString());
            profile.setBloodType(bloodTypeValue);

            AlarmDatabase.getInstance().updateUserData(profile);

            // Outside steps mode the profile state is left unchanged and this screen simply
            // closes.
            finish();
        }
    }
}
