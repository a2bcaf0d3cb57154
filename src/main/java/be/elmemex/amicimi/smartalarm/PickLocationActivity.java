/*
 * Lets the user choose the alarm's location, either the stored home address or another place, and
 * saves it into the shared smart alarm record before opening the time screen. The isHomeSelected
 * flag, the home address from user data, and the latitude, longitude, address and radius fields
 * are state shared by the selection handlers, onResume, onActivityResult and the Next button,
 * which read and overwrite them. Other places come back from LocationPickerActivity through
 * onActivityResult. A missing home address sends the user to PersonalInfoActivity, and onResume
 * picks up the saved address on return. Home coordinates are not picked on a map but geocoded from
 * the address text when Next is pressed.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.PersonalInfoActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;

import common.logging.Logger;

import com.google.android.gms.maps.model.LatLng;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

public class PickLocationActivity extends Activity {
    private Context context;
    private SmartAlarm settings;
    private String type;
    private String address = "";

    private RadioButton homeRadio;
    private RadioButton otherRadio;
    private Button setLocationButton;
    private Button nextButton;
    private TextView destinationText;
    /**
     * True while the home segment is active; it decides whether Next geocodes the home address and
     * which screen setLocationClicked opens.
     */
    private boolean isHomeSelected;
    /**
     * Coordinates are kept as strings because they travel in intents and in the stored alarm; null
     * means no place is known yet, and then Next does nothing.
     */
    private String latitude;
    private String longitude;
    /**
     * Radius in meters passed to and from the picker; Next forces it to 100 for a home location.
     */
    private int radius;
    private UserData homeAddress;
    private SegmentedGroup destinationGroup;
    /**
     * True only when street, number, postal code and city are all non-empty, as computed by
     * checkHomeAddressComplete.
     */
    private boolean hasHomeAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The alarm being edited comes from the shared database; Next writes the location into
        // this same object and saves it back.
        settings = AlarmDatabase.getInstance().getSmartAlarm();
        Intent intent = this.getIntent();
        // The type decides which locationReached code Next stores and is forwarded unchanged to
        // PickTimeActivity.
        type = intent.getStringExtra("type");

        setContentView(R.layout.activity_pick_location);

        destinationGroup = (SegmentedGroup) findViewById(R.id.segmentedDestination);

        homeRadio = (RadioButton) findViewById(R.id.home);
        otherRadio = (RadioButton) findViewById(R.id.other);
        setLocationButton = (Button) findViewById(R.id.setLocation);
        nextButton = (Button) findViewById(R.id.btnNext);
        destinationText = (TextView) findViewById(R.id.destination_txt);

        // Home starts selected; onResume then shows the stored address or the set-home-address
        // button.
        homeRadio.setChecked(true);
        destinationGroup.updateBackground();
        isHomeSelected = true;
        destinationText.setVisibility(View.INVISIBLE);

        // A geoId extra marks an existing location being edited, so the screen is prefilled from
        // the intent's address, coordinates and radius.
        String geoid = intent.getStringExtra("geoId");
        if (geoid != null) {
            applyIntent(intent);
        }
    }

    /**
     * If the incoming address text equals the home address built as "street number, postal city",
     * the home segment is chosen, and that clears the intent's coordinates so Next geocodes again.
     * Otherwise the other segment is chosen and the intent's coordinates and radius are kept for
     * Next and for reopening the picker.
     */
    private void applyIntent(Intent intent) {
        if (intent != null) {

            homeAddress = AlarmDatabase.getInstance().getUserData();
            // Runs before the comparison so that hasHomeAddress is current when
            // updateSelection(true) decides whether to show the address.
            checkHomeAddressComplete();
            String addressString = homeAddress.getStreet() + " " + homeAddress.getNumber() + ", " + homeAddress.getPostalCode() + " " + homeAddress.getCity();
            address = intent.getStringExtra("address");
            latitude = intent.getStringExtra("latitude");
            longitude = intent.getStringExtra("longitude");
            radius = intent.getIntExtra("radius", 0);

            if (address.equals(addressString)) {
                updateSelection(true);
                // Clicking the segment's child keeps the visible segment in step with the
                // selection just applied.
                destinationGroup.getChildAt(0).performClick();
            } else {
                updateSelection(false);
                destinationGroup.getChildAt(1).performClick();
                destinationText.setText(intent.getStringExtra("address"));
                destinationText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume because PersonalInfoActivity may have just saved a home
        // address; this is how the screen leaves the set-home-address state without an activity
        // result.
        homeAddress = AlarmDatabase.getInstance().getUserData();
        settings = AlarmDatabase.getInstance().getSmartAlarm();
        checkHomeAddressComplete();

        // With the other segment active nothing here changes, so a destination shown from the
        // picker stays visible.
        if (isHomeSelected && hasHomeAddress) {
            //has home address saved, show it
            setLocationButton.setVisibility(View.GONE);

            this.address = homeAddress.getStreet() + " " + homeAddress.getNumber() + ", " + homeAddress.getPostalCode() + " " + homeAddress.getCity();

            destinationText.setText(this.address);
            destinationText.setVisibility(View.VISIBLE);
        } else if (isHomeSelected) {
            //has no home address saved, allow user to enter it
            setLocationButton.setVisibility(View.VISIBLE);
            destinationText.setVisibility(View.INVISIBLE);
            hasHomeAddress = false;
            setLocationButton.setEnabled(true);
            setLocationButton.setText(R.string.txt_set_home_address);
        }
    }

    /**
     * Returns true and sets hasHomeAddress only when all four parts are non-empty. The country is
     * not checked here, although Next appends it for geocoding.
     */
    private boolean checkHomeAddressComplete() {
        boolean hasCompleteHomeAddress = true;
        if (homeAddress.getStreet().isEmpty() || homeAddress.getNumber().isEmpty() || homeAddress.getPostalCode().isEmpty() || homeAddress.getCity().isEmpty()) {
            hasCompleteHomeAddress = false;
            hasHomeAddress = false;
        } else {
            hasHomeAddress = true;
        }
        return hasCompleteHomeAddress;
    }

    /**
     * Choosing home always drops the held coordinates and address, so a destination picked under
     * the other segment never becomes the home location. Choosing other keeps the current
     * coordinates, which are null if home was selected in between.
     */
    private void updateSelection(boolean isHome) {
        if (isHome) {
            isHomeSelected = true;
            latitude = null;
            longitude = null;
            this.address = "";
            if (hasHomeAddress) {
                //has home address saved, show it
                setLocationButton.setVisibility(View.GONE);

                this.address = homeAddress.getStreet() + " " + homeAddress.getNumber() + ", " + homeAddress.getPostalCode() + " " + homeAddress.getCity();

                destinationText.setText(this.address);
                destinationText.setVisibility(View.VISIBLE);
            } else {
                setLocationButton.setText(R.string.txt_set_home_address);
                setLocationButton.setEnabled(true);
            }
        } else {
            setLocationButton.setVisibility(View.VISIBLE);
            destinationText.setVisibility(View.INVISIBLE);
            setLocationButton.setText(R.string.txt_set_destination);
            isHomeSelected = false;
            setLocationButton.setEnabled(true);
        }
    }

    public void homeBtnClicked(View v) {
        updateSelection(true);
    }

    public void otherBtnClicked(View v) {
        updateSelection(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results tagged "pick_location" are used. The text shows the address, a fixed
        // unknown-address string when only coordinates came back, or nothing when neither came
        // back.
        if (data != null) {
            String mode = data.getStringExtra("type");
            if (mode.equals("pick_location")) {
                this.address = data.getStringExtra("address");
                this.latitude = data.getStringExtra("latitude");
                this.longitude = data.getStringExtra("longitude");
                this.radius = data.getIntExtra("radius", 0);

                if (TextUtils.isEmpty(this.address)) {
                    if (this.longitude != null && this.latitude != null) {
                        destinationText.setText(R.string.txt_unknown_address);
                    } else {
                        destinationText.setText("");
                    }
                } else {
                    destinationText.setText(data.getStringExtra("address"));
                }
                destinationText.setVisibility(View.VISIBLE);
            }
        }

        if (isHomeSelected) {
        }
    }

    /**
     * Returns to HomeActivity as the root of a fresh task and finishes this screen.
     */
    public void closeView(View view) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        finish();
    }

    /**
     * For home, the held coordinates are cleared first. With a complete address the picker opens
     * for a result. Without one, PersonalInfoActivity opens without a result, and the address it
     * saves reaches this screen through onResume.
     */
    public void setLocationClicked(View view) {

        if (isHomeSelected) {
            this.latitude = null;
            this.longitude = null;
            this.address = "";
            if (hasHomeAddress) {
                Intent intent = new Intent(this, LocationPickerActivity.class);

                Bundle b = new Bundle();
                b.putString("type", "home");
                intent.putExtras(b);
                startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(this, PersonalInfoActivity.class);

                Bundle b = new Bundle();
                b.putString("type", "smartalarm");
                intent.putExtras(b);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                this.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, LocationPickerActivity.class);

            Bundle b = new Bundle();
            b.putString("type", "location");

            // Earlier coordinates are passed only when both are non-empty, so the picker can
            // reopen on the previous choice; the address goes along only if present.
            if (latitude != null && longitude != null && !latitude.isEmpty() && !longitude.isEmpty()) {
                b.putString("latitude", latitude);
                b.putString("longitude", longitude);
                b.putInt("radius", radius);

                if (address != null && !address.isEmpty()) {
                    b.putString("address", address);
                }
            }
            intent.putExtras(b);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * For home, the stored address plus its country is geocoded, and the first match becomes the
     * coordinates with a fixed 100 m radius. Then, only if coordinates exist, the location,
     * radius, condition "on" and a type-based locationReached code are saved and PickTimeActivity
     * starts.
     */
    public void btnNextClicked(View view) {
        if (isHomeSelected && hasHomeAddress) {
            LatLng homeLocation = this.geocodeAddress(this.context, this.address + ", " + homeAddress.getCountry());

            // geocodeAddress has already written latitude and longitude on success, so this holds
            // only when a match was found and homeLocation is non-null.
            if (latitude != null && longitude != null) {
                latitude = String.valueOf(homeLocation.latitude);
                longitude = String.valueOf(homeLocation.longitude);
                Logger.log("home location is: " + homeLocation);
                radius = 100; // Meters
            }
        }
        if (latitude != null && longitude != null) {
            Intent intent = new Intent(this, PickTimeActivity.class);
            intent.putExtra("type", type);

            settings.setLatitude(latitude);
            settings.setLongitude(longitude);
            if (address == null) {
                address = "";
            }
            settings.setLocationString(address);
            settings.setRadius(radius);
            settings.setLocationCondition("on");
            // type1 and type2 store 1, type3 stores 0 and type6 stores 2; any other type leaves
            // the stored value unchanged.
            if (type.equals("type1") || type.equals("type2")) {
                settings.setLocationReached(1);
            } else if (type.equals("type3")) {
                settings.setLocationReached(0);
            } else if (type.equals("type6")) {
                settings.setLocationReached(2);
            }
            AlarmDatabase.getInstance().updateSmartAlarm(settings);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
    }

    /**
     * Calls the platform Geocoder synchronously on the calling thread, here the main thread from
     * the Next button, and disables Next while it runs. It takes the first of up to five matches,
     * writes that match's coordinates into the latitude and longitude fields, and returns them. A
     * null list or any exception, including get(0) on an empty list, returns null and leaves the
     * fields unchanged.
     */
    public LatLng geocodeAddress(Context context, String locationAddress) {
        Geocoder coder = new Geocoder(context);
        LatLng position = null;
        nextButton.setEnabled(false);
        try {
            List<Address> addresses = coder.getFromLocationName(locationAddress, 5);
            if (addresses == null) {
                nextButton.setEnabled(true);
                return null;
            }
            Address location = addresses.get(0);
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
            position = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        nextButton.setEnabled(true);
        return position;
    }
}
