/*
 * Shows one tracking passed as JSON in the "data" extra: names, start and stop times, destination,
 * a contacts list, a map of tracked locations and sequential playback of audio clips. loadDetails
 * sends a request to the trackerDetail endpoint on a worker thread, parses contacts, audio and
 * locations, and hands all view work to the main looper through posted runnables; these run in
 * posting order, which the marker colouring and the polyline rely on. lastLocationId and
 * lastAudioId persist between loads and are sent with later requests, while audioTrackings,
 * markers and boundsBuilder keep growing across loads. An "active" type reloads on a one-minute
 * timer and other types load once; pull-to-refresh starts a load at any time. Audio plays by
 * chaining TimerTasks, each delayed by the duration of the clip started before it.
 */
package be.elmemex.amicimi;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import be.elmemex.amicimi.adapters.ContactTrackingAdapter;
import be.elmemex.amicimi.model.AudioTracking;
import be.elmemex.amicimi.model.ContactTracking;
import be.elmemex.amicimi.model.LocationTracking;
import be.elmemex.amicimi.model.Tracking;
import be.elmemex.amicimi.model.TrackingDetail;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.utils.AppUtils;
import be.elmemex.amicimi.utils.CustomMapFragment;
import be.elmemex.amicimi.utils.CustomSwipeToRefresh;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;

import common.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDetailActivity extends FragmentActivity {

    /**
     * Set once by initMap and then used only inside main-looper runnables to add markers, the
     * route polyline and the camera move.
     */
    private GoogleMap googleMap;

    Tracking tracking;
    LinearLayout contentView;
    ScrollView scrollView;
    TextView titleView;
    TextView startedAtView;
    TextView stoppedAtView;
    TextView locationView;
    TextView noLocationsView;
    View mapView;
    Button callButton;
    Button listenButton;
    ListView contactsList;
    private ContactTrackingAdapter contactsAdapter;
    /**
     * Lets fitListHeight scroll to the top only the first time the contacts list is sized, so
     * later reloads keep the user's scroll position.
     */
    boolean initialScrollDone;
    LinearLayout mainLayout;
    /**
     * Last detail shown, set in showDetail; until the first successful load it is null and the
     * call button does nothing.
     */
    TrackingDetail detail;
    /**
     * Filled from the "audio" array of every load and never cleared; playback always starts again
     * at index 0, and showDetail hides the listen button while the list is empty.
     */
    ArrayList<AudioTracking> audioTrackings = new ArrayList<AudioTracking>();
    /**
     * One entry per location marker added across all loads; recolorEarlierMarkers recolours every
     * entry present when it runs.
     */
    List<Marker> markers;
    /**
     * Length in milliseconds of the clip just started, as reported by MediaPlayer.getDuration,
     * used as the delay before the next clip; it is 0 when a clip failed to load.
     */
    int audioDuration;
    Context context;
    MediaPlayer mediaPlayer;
    /**
     * Highest audio and location ids seen so far, with 0 meaning none yet; only nonzero values are
     * sent as last_audio_id and last_location_id, and lastLocationId also decides whether
     * showDetail dims the map.
     */
    int lastAudioId = 0;
    int lastLocationId = 0;
    /**
     * Sent as number_of_location_ids with every request; nothing here changes it.
     */
    int locationCount = 10;
    UserData userData;
    /**
     * Receives a String in Message.obj from the loading thread and shows it as a long toast.
     */
    Handler messageHandler;
    CustomSwipeToRefresh swipeRefresh;
    /**
     * Scheduled only for active trackings and cancelled on back or destroy; a cancelled
     * java.util.Timer rejects new tasks, so it cannot be restarted on this instance.
     */
    Timer refreshTimer = new Timer();
    /**
     * Both audio timers are cancelled and replaced by fresh Timer objects in stopAudio, since a
     * cancelled Timer can no longer schedule the next clip.
     */
    Timer audioTimer = new Timer();
    Timer stopTimer = new Timer();
    /**
     * Index of the clip playNextAudio starts next; playAudio resets it to 0, plays clip 0 and
     * moves it to 1.
     */
    int audioIndex = 0;

    /**
     * Includes every location point from every load, so the camera fits all points received since
     * the screen opened, not only the newest batch.
     */
    final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, otherwise Android throws when the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tracking_detail);

        // Created on the main thread in onCreate, so the handler is bound to the main looper; the
        // worker thread sends it messages to show error toasts.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                final String text = (String) inputMessage.obj;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };


        Intent intent = getIntent();
        // "data" holds the Tracking as JSON; "type" picks between a periodic reload and a single
        // load.
        String trackingJson = intent.getStringExtra("data");
        String type = intent.getStringExtra("type");

        markers = new ArrayList<Marker>();
        // Assigned before any click or load can use it, as the toast, the dialer intent and the
        // contacts adapter all take this context.
        context = this;
        contactsList = (ListView) findViewById(R.id.listViewContacts);
        scrollView = (ScrollView) findViewById(R.id.scrollMainTrDetail);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout_trdetail);

        // Parsed before the title is set and before any load, since the title uses its names and
        // every request sends its id as alert_id.
        tracking = new Gson().fromJson(trackingJson, Tracking.class);
        initialScrollDone = false;

        titleView = (TextView) findViewById(R.id.tracking_detail_title);
        startedAtView = (TextView) findViewById(R.id.txt_trackingdet_startedat);
        stoppedAtView = (TextView) findViewById(R.id.txt_trackingdet_stoppedat);
        locationView = (TextView) findViewById(R.id.txt_trackingdet_location);
        noLocationsView = (TextView) findViewById(R.id.txt_no_tracked_locations);
        contentView = (LinearLayout) findViewById(R.id.layoutContent);
        // Stays hidden until the first successful load posts showDetail and makes it visible.
        contentView.setVisibility(View.INVISIBLE);
        mapView = findViewById(R.id.map);
        callButton = (Button) findViewById(R.id.btnCallDetail);
        listenButton = (Button) findViewById(R.id.btnListen);
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAudio();
            }
        });

        // Any touch in the scroll area re-enables pull-to-refresh; returning false leaves the
        // event unconsumed so the ScrollView still scrolls normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("", "scrolltouch");
                swipeRefresh.setEnabled(true);


                return false;
            }

        });

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swipeRefresh.setEnabled(true);
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and places no call
                // itself; before the first load there is no number, so the click is ignored.
                if(detail != null) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + detail.mphone));
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.error("error when calling: " + e.toString());
                    }
                }
            }
        });

        // Assigned after the listeners above that use it, which is fine because they read it only
        // when touched, after onCreate has finished.
        swipeRefresh = (CustomSwipeToRefresh) findViewById(R.id.swipeContainer);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Posting to the main looper makes loadDetails run after the refresh callback
                // returns, on the thread that can create and show its ProgressDialog.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        loadDetails();
                    }
                });
            }
        });

        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        titleView.setText(tracking.first_name + " " + tracking.name );

        // Read before the first load because the worker thread takes the user id, token and major
        // and minor values from it.
        userData = AlarmDatabase.getInstance().getUserData();
        // Runs before the first load so googleMap is set by the time the posted marker runnables
        // use it.
        initMap();

        ((CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).setTouchListener(new CustomMapFragment.TouchListener() {
            @Override
            public void onMapTouch() {
                // Disallow ScrollView to intercept touch events.
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        ((CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).swipeRefresh = swipeRefresh;

        // Active trackings are reloaded every minute
        if("active".equals(type)) {
            // Delay 0 and period 60,000 ms: one load at once, then one every minute; TimerTask
            // runs on the timer's own thread, so the load is posted to the main looper.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadDetails();
                        }
                    });
                }
            }, 0, 60*1000);

        } else {
            // Ended trackings load once; further loads come only from pull-to-refresh.
            loadDetails();
        }
    }

    @Override
    public void onBackPressed() {
        // Reloads are stopped and any audio is halted before the activity finishes.
        refreshTimer.cancel();
        stopAudio();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A screen that goes by another route than back, e.g. a rotation, ends its reloads too.
        refreshTimer.cancel();
        super.onDestroy();
    }

    /**
     * Fetches the map only while googleMap is still null, so repeated calls keep the first
     * instance.
     */
    private void initMap() {
        if (googleMap == null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
        }
    }

    /**
     * Takes seconds since the epoch as a decimal string and multiplies by 1000 for Date; for
     * example "90" becomes 90,000 ms, which with "kk:mm" in UTC prints "24:01" because kk counts
     * hours 1 to 24. A null input gives "", and a non-numeric one makes Long.valueOf throw
     * NumberFormatException.
     */
    private String formatTimestamp(String timestampString, String pattern) {
        String result = "";

        if (timestampString == null) {
            result = "";
        } else {
            long timestampMillis = Long.valueOf(timestampString) * 1000;
            Date date = new Date(timestampMillis);
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            result = dateFormat.format(date);
        }

        return result;
    }

    /**
     * Runs on the main thread from a posted runnable and copies the loaded detail into the header
     * views, the call button label and the visibility of the stop time, listen button and
     * no-locations label.
     */
    private void showDetail(TrackingDetail detail) {

        this.detail = detail;

        startedAtView.setText(getString(R.string.txt_started_at) + " " + formatTimestamp(detail.start_timestamp,"kk:mm"));
        stoppedAtView.setText(getString(R.string.txt_stopped_at) + " " + formatTimestamp(detail.stop_timestamp,"kk:mm"));
        locationView.setText(detail.destination_string);

        callButton.setText(getString(R.string.txt_call) + " " + detail.first_name + " " + detail.name);

        // A stop time is shown only when the tracking is inactive and has a stop timestamp;
        // otherwise the view is removed from layout.
        if( (detail.is_active == 0)  && (detail.stop_timestamp != null))
            stoppedAtView.setVisibility(View.VISIBLE);
        else
            stoppedAtView.setVisibility(View.GONE);

        if(audioTrackings.size() == 0) {
            listenButton.setVisibility(View.GONE);
        } else {
            listenButton.setVisibility(View.VISIBLE);
        }

        // lastLocationId stays 0 until some load has returned a location, so until then the map is
        // drawn at half opacity under a "no locations" label.
        if(lastLocationId == 0) {
            mapView.setAlpha(0.5f);
            noLocationsView.setVisibility(View.VISIBLE);
        } else {
            mapView.setAlpha(1.0f);
            noLocationsView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a progress dialog, then does the request and parsing on a new thread; the show call is
     * wrapped so that an exception there is only printed and the load still starts.
     */
    private void loadDetails() {

        final ProgressDialog progressDialog = new ProgressDialog(this);
        try {
            progressDialog.setTitle(getString(R.string.txt_loading));
            progressDialog.setMessage(getString(R.string.txt_wait));
            progressDialog.show();
        } catch(Exception e) {
            e.printStackTrace();
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try{
                    // Request body; major and minor are added only when both are greater than 0,
                    // and a JSONException is printed while the request is still sent with the
                    // fields put so far.
                    final JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("api_key", AppUtils.getApiName());
                        jsonObject.put("version", "0.1");
                        jsonObject.put("user_id", userData.getUserId());
                        jsonObject.put("auth_token", userData.getAuthToken());
                        if( userData.getMajor() > 0 && userData.getMinor() > 0) {
                            jsonObject.put("major", userData.getMajor());
                            jsonObject.put("minor", userData.getMinor());
                        }
                        jsonObject.put("number_of_location_ids", locationCount);
                        jsonObject.put("alert_id", tracking.id);

                        // The first load omits both ids because they are still 0.
                        if(lastLocationId != 0) {
                            jsonObject.put("last_location_id", lastLocationId);
                        }
                        if(lastAudioId != 0) {
                            jsonObject.put("last_audio_id", lastAudioId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The JSON is sent as a form part named "body"; ok() is true only for HTTP
                    // status 200.
                    HttpRequest request = HttpRequest.get(AppUtils.getApiBaseUrl() + "trackerDetail");
                    request.part("body", jsonObject.toString());
                    if (request.ok()) {
                        Gson gson = new Gson();
                        String resultString = request.body();
                        Logger.debug("test", resultString);
                            try {
                                // The same response is parsed twice: Gson fills the detail fields,
                                // and org.json pulls the three arrays. getString followed by new
                                // JSONArray accepts the value whether it is an array or a string
                                // holding one, and a missing key throws into the catch below,
                                // which dismisses the dialog without a toast.
                                final TrackingDetail detail = gson.fromJson(resultString, TrackingDetail.class);

                                JSONObject detailJson = new JSONObject(resultString);
                                JSONArray contactsJson = new JSONArray(detailJson.getString("contact"));
                                ArrayList<ContactTracking> contactTrackings = new ArrayList<ContactTracking>();
                                if (contactsJson != null) {
                                    for (int i = 0; i < contactsJson.length(); i++) {
                                        ContactTracking contactTracking = gson.fromJson(contactsJson.get(i).toString(), ContactTracking.class);
                                        contactTrackings.add(contactTracking);
                                    }
                                }

                                JSONArray audioJson = new JSONArray(new JSONObject(resultString).getString("audio"));
                                if (contactsJson != null) {
                                    for (int i = 0; i < audioJson.length(); i++) {
                                        AudioTracking audioTracking = gson.fromJson(audioJson.get(i).toString(), AudioTracking.class);
                                        audioTrackings.add(audioTracking);
                                        // Keeps the highest audio id seen across all loads.
                                        if( lastAudioId < audioTracking.audio_id)
                                            lastAudioId = audioTracking.audio_id;
                                    }
                                }

                                JSONArray locationJson = new JSONArray(detailJson.getString("location"));
                                ArrayList<LocationTracking> locationTrackings = new ArrayList<LocationTracking>();
                                if (locationJson != null) {
                                    // Holds only this load's points, for this load's polyline,
                                    // while boundsBuilder keeps points from every load.
                                    final ArrayList<LatLng> points = new ArrayList<LatLng>();
                                    for (int i = 0; i < locationJson.length(); i++) {
                                        final LocationTracking locationTracking = gson.fromJson(locationJson.get(i).toString(), LocationTracking.class);
                                        locationTrackings.add(locationTracking);

                                        final LatLng markerLocation = new LatLng(locationTracking.location_lat, locationTracking.location_long);
                                        points.add(markerLocation);
                                        boundsBuilder.include(markerLocation);

                                        // Keeps the highest location id seen across all loads.
                                        if( lastLocationId < locationTracking.location_id)
                                            lastLocationId = locationTracking.location_id;

                                        // Posted before this iteration's own marker post. Posts
                                        // run in order, so recolorEarlierMarkers runs after the
                                        // earlier markers are added but before the newest one.
                                        // Earlier markers change to hue 30 (orange) and the newest
                                        // keeps hue 0 (red).
                                        if( i == locationJson.length()-1) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    recolorEarlierMarkers();
                                                }
                                            });
                                        }

                                        // Copied into a final local so the posted runnable can
                                        // tell the newest point of this batch.
                                        final boolean isLast = i == locationJson.length()-1;

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String timestamp = "";
                                                // A null timestamp and the literal string "null"
                                                // both show the no-timestamp text; location names
                                                // below are handled the same way.
                                                if ( locationTracking.location_timestamp == null) {
                                                    timestamp = getString(R.string.txt_no_timestamp);
                                                } else {
                                                    if (locationTracking.location_timestamp.equals("null")) {
                                                        timestamp = getString(R.string.txt_no_timestamp);
                                                    } else {
                                                        timestamp = formatTimestamp(locationTracking.location_timestamp, "kk:mm");
                                                    }
                                                }

                                                String locationName = "";
                                                if ( locationTracking.location_string == null) {
                                                    locationName = getString(R.string.txt_no_location);
                                                } else {
                                                    if (locationTracking.location_string.equals("null")) {
                                                        locationName = getString(R.string.txt_no_location);
                                                    } else {
                                                        locationName = locationTracking.location_string;
                                                    }
                                                }

                                                // Hue 0 is red; every new marker starts red and is
                                                // recoloured later only if it is not the newest one.
                                                Marker marker = googleMap.addMarker(new MarkerOptions()
                                                        .position(new LatLng(locationTracking.location_lat, locationTracking.location_long))
                                                        .title(locationName)
                                                        .snippet(timestamp)
                                                        .icon(BitmapDescriptorFactory.defaultMarker(0.0f)));

                                                markers.add(marker);

                                                // Only the newest point of the batch opens its info
                                                // window.
                                                if( isLast )
                                                    marker.showInfoWindow();
                                            }
                                        });

                                    }

                                    // Posted after every marker runnable, so the route line and
                                    // camera move run once all markers of this load exist. The
                                    // camera fits boundsBuilder with 125 px padding; build throws
                                    // IllegalStateException when no point was ever included, and
                                    // that is caught and printed here.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                PolylineOptions polyline = new PolylineOptions()
                                                        .width(5.0f)
                                                        .color(Color.BLUE)
                                                        .geodesic(true);

                                                for (int i = 0; i < points.size(); i++) {
                                                    polyline.add(points.get(i));
                                                }
                                                googleMap.addPolyline(polyline);

                                                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 125));

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                                }

                                // Lists are attached before the detail is handed to the main
                                // thread through the posts below.
                                detail.contacts = contactTrackings;
                                detail.locations = locationTrackings;

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Each load builds a new adapter over a copy of the
                                        // contacts, replacing the previous rows; fitListHeight
                                        // must run after setAdapter because it measures the
                                        // adapter's rows.
                                        contactsAdapter = new ContactTrackingAdapter(context, R.layout.table_tracking, new ArrayList(detail.contacts));
                                        contactsList.setAdapter(contactsAdapter);
                                        fitListHeight(contactsList);

                                    }
                                });

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Posted last, so header fields update after the markers
                                        // and route of this load are drawn, and the content first
                                        // becomes visible here.
                                        showDetail(detail);
                                        contentView.setVisibility(View.VISIBLE);

                                    }
                                });

                                // Dismissed again after the outer try, whatever the outcome.
                                progressDialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                                progressDialog.dismiss();
                            }
                    } else {
                        // Any status other than 200 shows the connection-problem toast through
                        // messageHandler.
                        Message msg = new Message();
                        msg.obj = getResources().getString(R.string.txt_problem_internet_connection);

                        messageHandler.sendMessage(msg);

                    }

                } catch (Exception err){
                    // Failures outside the parsing block, such as a network error while sending,
                    // show the same toast.
                    Message msg = new Message();
                    msg.obj = getResources().getString(R.string.txt_problem_internet_connection);

                    messageHandler.sendMessage(msg);
                }

                // Reached on every outcome, so the progress dialog closes and the pull-to-refresh
                // spinner stops.
                progressDialog.dismiss();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);

                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Sets hue 30 (orange) on every marker in the list at the moment it runs.
     */
    private void recolorEarlierMarkers() {
        if(markers != null ) {
            for (Marker marker : markers) {
                marker.setIcon( BitmapDescriptorFactory.defaultMarker(30.0f));
            }
        }
    }

    /**
     * Gives a ListView inside a ScrollView a fixed height equal to all its rows plus dividers, so
     * the whole list shows without scrolling on its own. For example, 3 rows of 80 px with 2 px
     * dividers give 240 + 2 × 2 = 244 px; Math.max keeps an empty list at 0 instead of minus one
     * divider.
     */
    public void fitListHeight(ListView listView) {

            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) { //do the following if we have adapter
                int totalHeight = 0; //that will be the combined height of all items
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    View listItem = listAdapter.getView(i, null, listView);
                    // UNSPECIFIED for both dimensions, so each row reports its natural height.
                    listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); //calculate height of item
                    totalHeight += listItem.getMeasuredHeight(); //add to the total height
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams(); //get layoutparams
                params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0)); //set height
                listView.setLayoutParams(params); //set layoutparams
                listView.requestLayout();

                // Scrolls to the top only after the first sizing, since filling the list may move
                // the scroll position.
                if(!initialScrollDone) {
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    scrollView.smoothScrollTo(0, 0);
                    initialScrollDone = true;
                }
            }

    }

    /**
     * Posted to the main looper because it is also called from Timer threads and touches the
     * button. It stops the player when playing, cancels both audio timers and replaces them with
     * new ones so later playback can schedule again, and resets the button label. The player is
     * kept, so the next toggle sees it not playing and restarts from the first clip.
     */
    public void stopAudio() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (audioTimer != null) {
                    audioTimer.cancel();
                    audioTimer = new Timer();
                }
                if (stopTimer != null) {
                    stopTimer.cancel();
                    stopTimer = new Timer();
                }
                listenButton.setText(getString( R.string.txt_listen_to_audio));
            }
        });
    }

    /**
     * Stops when a player exists and is playing; in every other case it starts playback from the
     * first clip.
     */
    public void toggleAudio() {
        if(mediaPlayer == null) {
            playAudio();
        } else {
            if(mediaPlayer.isPlaying()) {
                stopAudio();
            } else {
                playAudio();
            }
        }
    }

    /**
     * Restarts the clip sequence from index 0; an empty list or a clip that fails to load throws
     * inside the try, which prints the exception and leaves the label as "stop".
     */
    public void playAudio() {
        listenButton.setText(R.string.txt_stop_audio);
        if(mediaPlayer != null)
            mediaPlayer.stop();

        mediaPlayer = new MediaPlayer();

        try {
            audioIndex = 0;
            audioDuration = 0;

            mediaPlayer = MediaPlayer.create(this, Uri.parse(audioTrackings.get(0).audio_url));
            audioIndex++;

            Logger.debug("audio", ""+audioTrackings.get(0).audio_id);
            Logger.debug("audio", audioTrackings.get(0).audio_url);

            mediaPlayer.start();

            // Duration in milliseconds of clip 0, used as the delay before playNextAudio starts
            // the second clip.
            audioDuration = mediaPlayer.getDuration();

            if(audioTrackings.size() > 1) {
                playNextAudio();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the next clip on audioTimer after audioDuration ms; the task runs on the timer
     * thread. With clips of 5000 and 7000 ms, clip 0 starts, then after 5 s this task starts clip
     * 1 and moves audioIndex to 2, which equals the list size, so stopAudio is scheduled 7000 ms
     * later.
     */
    public void playNextAudio() {

        audioTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayer != null){
                    // The previous clip's player is reset before a new one replaces it.
                    mediaPlayer.reset();
                }

                Logger.debug("audio", ""+audioTrackings.get(audioIndex).audio_id);
                Logger.debug("audio", audioTrackings.get(audioIndex).audio_url);

                mediaPlayer = new MediaPlayer();

                try {
                    mediaPlayer = MediaPlayer.create(TrackingDetailActivity.this, Uri.parse(audioTrackings.get(audioIndex).audio_url));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // MediaPlayer.create returns null when a clip cannot be loaded; the duration is
                // then 0, so the next task runs at once and that clip is skipped.
                if(mediaPlayer == null)
                    audioDuration = 0;
                else
                    audioDuration = mediaPlayer.getDuration();

                audioIndex++;

                if(mediaPlayer == null) {
                    if(audioTrackings.size() > audioIndex) {
                        playNextAudio();
                    } else {
                        stopAudio();
                    }
                } else {
                    mediaPlayer.start();

                    // While clips remain, the chain continues; after the last clip, stopTimer
                    // calls stopAudio once that clip's duration has passed.
                    if(audioTrackings.size() > audioIndex) {
                        playNextAudio();
                    } else {
                        stopTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stopAudio();
                            }
                        }, audioDuration);
                    }
                }

            }
        }, audioDuration);


    }

    /**
     * Handles only request code 1 and just logs whether the first requested permission was
     * granted; an empty result array counts as denied, and nothing else changes.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case    1:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.info("Amicimi", "Call granted");
                } else {
                    Logger.info("Amicimi", "Call denied");
                }
                return;
            }
        }
    }

}
