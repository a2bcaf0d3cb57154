/*
 * Lets the user pick which stored contacts an alarm should notify, then saves those picks into the
 * alarm settings and moves on. refreshContacts reads the user's contacts from UserData and marks
 * those already stored on the SmartAlarm as selected. It splits them into a parents section and an
 * other section and feeds them to a ContactAdapter, and parentSectionEnd records where the second
 * section starts so row clicks can be mapped back. btnNextClicked reads the selections back from
 * the adapter, adds the optional call center entry and writes the JSON array to the alarm. Two
 * toggles feed that step: callcenterSelected, and the flag set through setSecuritasEnabled.
 */
package be.elmemex.amicimi.smartalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.ContactdetailActivity;
import be.elmemex.amicimi.HomeActivity;
import be.elmemex.amicimi.R;
import be.elmemex.amicimi.adapters.ContactAdapter;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.SmartAlarm;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.model.Contact;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.log.Logger;

public class PickContactsActivity extends Activity {
	private Context context;
	ListView contactListView;
	Button addContactButton;
	Button nextButton;
	private UserData userData;
	private SmartAlarm alarmSettings;
	/**
	 * Contacts parsed from the alarm's stored contacts JSON; they are used only to decide which
	 * user contacts start out checked.
	 */
	ArrayList<Contact> allContacts = new ArrayList<Contact>();
	/**
	 * Row-aligned data for the adapter: null at each header or add-contact row, parents first,
	 * then the others.
	 */
	ArrayList<Contact> displayedContacts;
	private ContactAdapter contactsAdapter;
	String contactsJson;
	/**
	 * Names and raw JSON of the two sections, rebuilt on each refresh; the name lists drive the
	 * adapter rows and the click handler's empty-section checks.
	 */
	List<String> parentNames;
	List<String> otherNames;
	List<JSONObject> parentObjects;
	List<JSONObject> otherObjects;
	/**
	 * Shows its message object as a long toast; the worker thread in onToggleSecuritasClicked
	 * posts its status texts here.
	 */
	Handler messageHandler;

	/**
	 * Adapter position of the other section's header. Row 0 is the parents header, so this equals
	 * 1 plus the parent count, or 2 when there are no parents and an add-contact row takes
	 * position 1.
	 */
	int parentSectionEnd = 0;
	
	private LinearLayout callcenterLayout;
	private ToggleButton callcenterToggle;
	/**
	 * Set only when the user's contacts hold the entry with the marker first name; btnNextClicked
	 * adds it only if it is non-null and callcenterSelected is true.
	 */
	Contact callcenterContact;
	boolean callcenterSelected = false;
	
	AmicimiApplication amicimiApplication;

	/**
	 * Taken from the intent extra type; btnNextClicked compares it against type1 to type6 to
	 * choose the next screen.
	 */
	String pickType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// forces fullscreen
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = this.getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Small screens get a separate layout, and refreshContacts later stretches the list to its
		// full content height for them.
		amicimiApplication = (AmicimiApplication) this.getApplication();
		if (amicimiApplication.isSmallScreen()) {
			setContentView(R.layout.activity_pickcontacts_sw);
		} else {
			setContentView(R.layout.activity_pickcontacts);
		}
		alarmSettings = AlarmDatabase.getInstance().getSmartAlarm();
		contactListView = (ListView) findViewById(R.id.listView);
		addContactButton = (Button) findViewById(R.id.btnAddContact);
		nextButton = (Button) findViewById(R.id.btnNext);

		callcenterLayout = (LinearLayout) findViewById(R.id.lin_callcenter);
		callcenterToggle = (ToggleButton) findViewById(R.id.toggle_callcenter);

		// The call center row only appears for this flag and app name; otherwise callcenterContact
		// stays null and no call center entry is ever saved.
		if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("permamed")) {
			callcenterLayout.setVisibility(View.VISIBLE);
			try {
				userData = AlarmDatabase.getInstance().getUserData();
				// The same JSON is parsed twice, once as raw objects and once through Gson, and
				// index i is read from both, so the loop relies on the Gson list matching the
				// array in length and order.
				JSONArray userDataJsonArray = new JSONArray(userData.getContacts());
				Type type = new TypeToken<List<Contact>>() {}.getType();
				List<Contact> listFromJson = new Gson().fromJson(userDataJsonArray.toString(),
						type);
				int callcenterIndex = -1;
				// If several entries carry the marker first name, the last one wins.
				for (int i = 0; i < listFromJson.size(); i++) {

					if (!(userDataJsonArray.getJSONObject(i).get("first_name").equals("ccc8000AMicImi"))) {
					} else {
						callcenterContact = listFromJson.get(i);
						callcenterIndex = i;
					}
				}
				if (callcenterIndex == -1) {
					callcenterToggle.setEnabled(false);
				} else {
					callcenterToggle.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// Read again here because refreshContacts depends on userData, even when the call center
		// block above did not run.
		userData = AlarmDatabase.getInstance().getUserData();
		pickType = getIntent().getStringExtra("type");

		nextButton.setText(R.string.txt_next);

		refreshContacts();
		
		context = this;
		// Created on the main thread, so messages sent from the worker thread are handled there;
		// the runOnUiThread wrapper keeps the toast on the UI thread in any case.
		messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String text = (String) msg.obj;
                PickContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context,text,Toast.LENGTH_LONG).show();
                    }
                });
            }
		};
		
	}

	/**
	 * Rebuilds the contact lists and the contactsAdapter
	 */
	private void refreshContacts() {
		// First pass: the contacts already stored on the alarm. A parse failure is only logged and
		// leaves allContacts as it was, so nothing gets preselected.
		contactsJson = alarmSettings.getContacts();
		parentNames = new ArrayList<String>();
		otherNames = new ArrayList<String>();
		parentObjects = new ArrayList<JSONObject>();
		otherObjects = new ArrayList<JSONObject>();

		try {
			JSONArray contactsJsonArray = new JSONArray(contactsJson);
			for (int i=0; i < contactsJsonArray.length(); i++) {
				JSONObject contactJson = contactsJsonArray.getJSONObject(i);

				Contact contact = new Contact(
					contactJson.getString("email_address"),
					contactJson.getString("name"),
					contactJson.getString("first_name"),
					contactJson.getString("phone"),
					false
				);
				allContacts.add(contact);
			}
		} catch (Throwable t) {
			Logger.d("Amicimi", "Could not parse malformed JSON: \"" + contactsJson + "\" with error: " + t);
		}

		displayedContacts = new ArrayList<Contact>();
		// An empty contacts string skips parsing entirely and leaves both sections empty, which
		// leads to the two add-contact rows below.
		if (!userData.getContacts().equals("")) {
			String userContactsJson = userData.getContacts();
			try {
				JSONArray contactsJsonArray = new JSONArray(userContactsJson);
				for (int i=0; i < contactsJsonArray.length(); i++) {
					JSONObject contactJson = contactsJsonArray.getJSONObject(i);

					Contact contact = new Contact(
						contactJson.getString("email_address"),
						contactJson.getString("name"),
						contactJson.getString("first_name"),
						contactJson.getString("phone"),
						false
					);

					// A user contact counts as selected when any alarm contact has the same
					// non-null email and the same phone; names are not compared.
					for (Contact singleContact:allContacts) {
						if (singleContact.getEmail() != null && singleContact.getEmail().equals(contactJson.getString("email_address"))
						&&  singleContact.getPhone() != null && singleContact.getPhone().equals(contactJson.getString("phone"))) {
							Logger.log("contact in active contacts: \"" + contact + "\"");
							contact.setSelected(true);
						}
					}

					// Entries without a type, or with any type other than the localized parents
					// label, go into the other section. displayedContacts keeps the parents ahead
					// of the others, in the order of the sections' rows.
					if (contactJson.has("type")) {
						if (contactJson.getString("type").equals(getResources().getString(R.string.txt_parents))) {
							// Inserting at the current parent count keeps parents in arrival order
							// ahead of all others, e.g. parent, other, parent gives P1, P2, O1.
							displayedContacts.add(parentNames.size(), contact);
							parentNames.add(contactJson.getString("first_name"));
							parentObjects.add(contactJson);
						} else {
							displayedContacts.add(contact);
						    otherNames.add(contactJson.getString("first_name"));
							otherObjects.add(contactJson);
						}

					} else {
						displayedContacts.add(contact);
						otherNames.add(contactJson.getString("first_name"));
						otherObjects.add(contactJson);
					}
				}
			} catch (Throwable t) {
				// A failure partway through the array keeps the rows parsed so far; the rest are
				// dropped and only logged.
				Logger.d("Amicimi", "Could not parse malformed JSON: \"" + userContactsJson + "\" with error: " + t);
			}
		}


		contactListView = (ListView) findViewById(R.id.listView);

		// Row layout built below, e.g. 2 parents and 3 others: 0 parents header, 1 and 2 parents,
		// 3 other header, 4 to 6 others, so parentSectionEnd ends at 1 + 2 = 3. With no parents: 0
		// header, 1 add-contact row, 2 other header, so it ends at 2.
		parentSectionEnd = 1;
		displayedContacts.add(0, null); //empty contact object;titles use null
		if (parentNames.size() == 0) {
			displayedContacts.add(1, null); //add empty contact to show addContact
			displayedContacts.add(2, null);
		} else {
			// Null for the other section's header, placed right after the last parent.
			displayedContacts.add(parentNames.size() + 1, null);

		}

		// Sections, items and separators are added in the same order as the displayedContacts
		// entries, so that row positions line up.
		contactsAdapter = new ContactAdapter(this, displayedContacts);
		contactsAdapter.showCheckboxes = true;
		contactsAdapter.addSection(getResources().getString(R.string.txt_parents));
		for (String name:parentNames) {
			contactsAdapter.addItem(name);
			parentSectionEnd++;
		}
		
		
		if (parentNames.size() == 0) {
			// Turned off just for the add-contact separator, and turned back on before the other
			// section is added.
			contactsAdapter.showCheckboxes = false;
			contactsAdapter.addSeparator(getResources().getString(R.string.txt_add_contact));
			parentSectionEnd++;
		}

		contactsAdapter.showCheckboxes = true;
		contactsAdapter.addSection(getResources().getString(R.string.txt_other));
		for (String name:otherNames) {
			contactsAdapter.addItem(name);
		}
		
		if (otherNames.size() == 0) {
			contactsAdapter.addSeparator(getResources().getString(R.string.txt_add_contact));
		}

		contactListView.setAdapter(contactsAdapter);

		contactListView
		.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.log("pressed on item in list");
				// Header rows (0 and parentSectionEnd) and real contact rows do nothing here. Only
				// the add-contact row of an empty section opens the detail screen, with relation 1
				// for parents and 2 for others.
				if (position != 0 && position != parentSectionEnd) {
					if (position > parentSectionEnd) {
						if (position == parentSectionEnd + 1 && otherNames.size() == 0) {
							openContactDetail(2);
						}
					} else {
						if (position == 1 && parentNames.size() == 0) {
							openContactDetail(1);
						}
					}
				}

			}
		});

		if (amicimiApplication.isSmallScreen()) {
			// Called after setAdapter, because setListHeightToContent returns early when the list
			// has no adapter.
			setListHeightToContent(contactListView);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent returnIntent) {
		if (returnIntent != null)  {
			String requestType = returnIntent.getStringExtra("type");
			// Reloads only when the detail screen returns type updateListView; userData is read
			// again first because refreshContacts builds the rows from it.
			if (requestType.equals("updateListView")) {
				//update contacts

				userData = AlarmDatabase.getInstance().getUserData();
				refreshContacts();
				contactsAdapter.notifyDataSetChanged();

			}
		}
	}

	/*
	 * close view
	 */
	public void closeView(View view) {
		// navigate to homeview
		Intent intent = new Intent(PickContactsActivity.this,
				HomeActivity.class);
		// NEW_TASK together with CLEAR_TASK removes every activity in the task, so home becomes
		// the only screen and back does not return here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void openContactDetail(int relation) {
		Intent contactIntent = new Intent(
				PickContactsActivity.this,
				ContactdetailActivity.class);

		// Request code 1 and position -1 are shared with doAddContact. Relation carries 1 or 2
		// from the click handler, and the result comes back through onActivityResult.
		contactIntent.putExtra("position", -1);
		contactIntent.putExtra("relation",relation);
		startActivityForResult(contactIntent, 1);

	}

	public void doAddContact(View view) {
		Intent contactIntent = new Intent(
				PickContactsActivity.this,
				ContactdetailActivity.class);

		contactIntent.putExtra("position", -1);
		// Same request as openContactDetail, but without a relation extra.
		startActivityForResult(contactIntent, 1);
	}

	/*
	 * put all selected contacts in json
	 */
	public void btnNextClicked(View view) {
		JSONArray selectedContactsArray = new JSONArray();
		boolean hasSelectedContact = false;
		// Header and add-contact rows are null here and are skipped; only the four contact fields
		// are written, not the type.
		ArrayList<Contact> contacts = contactsAdapter.getContacts();
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = contacts.get(i);
			if (contact != null && contact.isSelected()) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("first_name", contact.getFirstName());
					obj.put("name", contact.getName());
					obj.put("email_address", contact.getEmail());
					obj.put("phone", contact.getPhone());
					hasSelectedContact = true;

				} catch (JSONException e) {
					e.printStackTrace();
				}

				selectedContactsArray.put(obj);
			}
		}
		//add call center
		if (callcenterContact != null && callcenterSelected) {
			JSONObject obj = new JSONObject();
			hasSelectedContact = true;
			try {
				obj.put("first_name", "ccc8000AMicImi");
				obj.put("name", callcenterContact.getName());
				obj.put("type", "callcenter");
				obj.put("phone", callcenterContact.getPhone());
				obj.put("email_address", callcenterContact.getEmail());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			selectedContactsArray.put(obj);
		}

		// A flag value of 1 from onToggleSecuritasClicked also satisfies the minimum, so the alarm
		// may be saved with an empty contacts array.
		if (alarmSettings.getSecuritasEnabled() == 1) {
			hasSelectedContact = true;
		}

		if (!hasSelectedContact) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder
					.setMessage(R.string.txt_contacts_minimum);
			// This flag and app name override the message set just above.
			if (AmicimiApplication.debugFlag && AmicimiApplication.appName.equals("permamed")) {
				alertDialogBuilder
						.setMessage(R.string.txt_contacts_minimum_permamed);
			}

			// set alert dialog title
			alertDialogBuilder.setTitle(R.string.txt_add_contact);
			// set ok button
			alertDialogBuilder.setPositiveButton(R.string.txt_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			// set cancelable true
			alertDialogBuilder.setCancelable(true);
			// create and show
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			// Replaces the alarm's contacts with only the checked ones, so unchecked entries from
			// earlier saves are dropped.
			alarmSettings.setContacts(selectedContactsArray.toString());
			AlarmDatabase.getInstance().updateSmartAlarm(alarmSettings);
			// navigate to next view

			if (pickType.equals("type1") || pickType.equals("type2")
					|| pickType.equals("type3")
					|| pickType.equals("type4") || pickType.equals("type5")
					|| pickType.equals("type6")) {
				
				// For type1 to type6 the flow continues to OverviewActivity with the same type,
				// and this screen is not finished. Any other type returns RESULT_OK with type
				// pick_contacts to the caller and finishes.
				Intent intent = new Intent(PickContactsActivity.this,
					OverviewActivity.class);
	
					Bundle b = new Bundle();
					b.putString("type", pickType);
					intent.putExtras(b);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("type", "pick_contacts");
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	/**
	 * Sizes a ListView to show every row without scrolling, by measuring each adapter row and
	 * adding the dividers between them. Example: 5 rows of 100 px with a 2 px divider give 500 + 4
	 * × 2 = 508 px.
	 */
	public static void setListHeightToContent(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// when adapter is null
			return;
		}
		int height = 0;
		int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(),
				MeasureSpec.UNSPECIFIED);
		View rowView = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as the convert view, so the adapter may reuse
			// one view for all the measuring.
			rowView = listAdapter.getView(i, rowView, listView);
			if (i == 0)
				rowView.setLayoutParams(new LayoutParams(desiredWidth,
						LayoutParams.WRAP_CONTENT));

			rowView.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			height += rowView.getMeasuredHeight();

		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height
				+ (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
		listView.setLayoutParams(params);
	}

	/**
	 * Turning the toggle on asks the server, on a worker thread, for this user's status; only a
	 * reply whose securitas_active is 1 keeps the toggle on and sets the flag to 1. Every other
	 * outcome turns the toggle back off on the UI thread and posts a toast through messageHandler.
	 * Turning it off only clears the flag locally, with no request.
	 */
	public void onToggleSecuritasClicked(final View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();
        if (on) {
        	new Thread(new Runnable(){
                 public void run() {
                         try {
                    		 JSONObject postObj =  new JSONObject();
                     try {
                         // A JSON error here is only printed; the request still goes out with
                         // whatever fields were set.
                         postObj.put("api_key", AppUtils.getApiName());
                         postObj.put("version", "0.1");
                         postObj.put("user_id", userData.getUserId());
                         postObj.put("auth_token", userData.getAuthToken());
                     } catch (JSONException e1) {
                         e1.printStackTrace();
                     }
                     HttpRequest request = HttpRequest.get(
                             AppUtils
                                             .getApiBaseUrl() + "getStatus");
                     // The credentials are sent as a body part named body, holding the JSON text.
                     request.part("body",
                             postObj.toString());

                     if (request.ok()) {

                         try {
                             JSONObject jsonObjResult = new JSONObject(
                                     request.body());
                             Logger.log("securitas_active: " + jsonObjResult.getString("securitas_active"));
                             if (jsonObjResult.getString("securitas_active").equals("1")) {
                                alarmSettings.setSecuritasEnabled(1);
                                 Logger.log("putting securitas on");
                             } else {
                                 alarmSettings.setSecuritasEnabled(0);
                                 Message msg = new Message();
                                 // A missing, null or empty error falls back to the generic
                                 // no-service text.
                                 if (jsonObjResult.isNull("error") || jsonObjResult.getString("error").isEmpty()) {
                                	 msg.obj = getString(R.string.txt_no_securitas);
                                 } else {
                                	msg.obj = jsonObjResult.getString("error");
                                 }
                                 messageHandler.sendMessage(msg);
                                 PickContactsActivity.this.runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                     	((ToggleButton) view).setChecked(false);
                                     }
                                 });

                             }

                         } catch (JSONException e) {
                             PickContactsActivity.this.runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                 	((ToggleButton) view).setChecked(false);
                                 }
                             });
                             e.printStackTrace();
                         }

                     } else {
                         alarmSettings.setSecuritasEnabled(0);
                         PickContactsActivity.this.runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                             	((ToggleButton) view).setChecked(false);
                             }
                         });
                         try {
                             JSONObject jsonObjResult = new JSONObject(
                                     request.body());
                             Logger.log("error msg:" + jsonObjResult.getString("error"));
                             Message msg = new Message();
                 			if (jsonObjResult.has("error") && !jsonObjResult.getString("error").isEmpty()) {
                 				msg.obj = jsonObjResult.getString("error");
                 			} else {
                 				msg.obj = getString(R.string.txt_something_went_wrong);
                 			}
                 			messageHandler.sendMessage(msg);

                         } catch (JSONException e) {
                             e.printStackTrace();
                         }

                     }
                      } catch (Exception e) {
                    	  PickContactsActivity.this.runOnUiThread(new Runnable() {
        					@Override
        					public void run() {
        						((ToggleButton) view).setChecked(false);
        					}
        				});
                   		Message msg = new Message();
            			msg.obj = getResources().getString(R.string.txt_problem_internet_connection);
            			messageHandler.sendMessage(msg);
                      }
                 }
               }).start();

        } else {
            // This only changes alarmSettings; btnNextClicked reads the flag and saves
            // alarmSettings through updateSmartAlarm.
            alarmSettings.setSecuritasEnabled(0);
        
        }
    }

	/**
	 * Copies the toggle state into callcenterSelected, which btnNextClicked reads.
	 */
	public void onToggleCallcenterClicked(View view) {
        if (callcenterToggle.isChecked()) {
        	callcenterSelected = true;
        } else {
        	callcenterSelected = false;
        }
	}
}
