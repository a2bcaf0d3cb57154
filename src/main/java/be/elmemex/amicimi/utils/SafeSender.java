/*
 * Builds and dispatches a "markSafe" request. When a location is given, it reverse-geocodes the
 * fix to a single address string and adds the coordinates, the address and the accuracy to a JSON
 * object. It then adds the API key, version, user id, auth token and command, and records the
 * request as an alert row in AlarmDatabase. Finally it starts a SafeSendTask with the same body
 * and URL, passing along the row id.
 */
package be.elmemex.amicimi.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;

import be.elmemex.amicimi.AmicimiApplication;
import be.elmemex.amicimi.storage.AlarmDatabase;
import be.elmemex.amicimi.storage.UserData;
import be.elmemex.amicimi.task.SafeSendTask;

import common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeSender {
    public static void sendSafe(AmicimiApplication application, Geocoder geocoder, Location location) {
        JSONObject jsonObject = new JSONObject();
        if (location != null) {
            List<Address> addresses = null;
            String errorMessage = "";
            try {
                // Asks for at most one result. Failures are caught below, so the report is still
                // sent, just without an address.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                errorMessage = "Service not available";
                Logger.debug(errorMessage, ioException);
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = "Invalid lat/long used";
                Logger.debug(errorMessage + ". " +
                        "Latitude = " + location.getLatitude() +
                        ", Longitude = " + location.getLongitude(), illegalArgumentException);
            }
            // Handle case where no address was found.
            String address = "";
            // A null or empty result leaves the address as an empty string. "No Address found" is
            // logged only when no exception was caught earlier.
            if (addresses == null || addresses.size() == 0) {
                if (errorMessage.isEmpty()) {
                    errorMessage = "No Address found";
                    Logger.debug(errorMessage);
                }
            } else {
                Address addressItem = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();
                // Fetch the address lines using getAddressLine and join them.
                for (int i = 0; i <= addressItem.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(addressItem.getAddressLine(i));
                }
                address = TextUtils.join(", ", addressFragments);
            }
            try {
                jsonObject.put("location_lat", location.getLatitude());
                jsonObject.put("location_lng", location.getLongitude());
                jsonObject.put("location_string", address);
                // Accuracy is added only when the fix reports one, so "location_ha" may be absent.
                if (location.hasAccuracy())
                    jsonObject.put("location_ha", location.getAccuracy());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.debug("Latitude :", location.getLatitude() + "");
            Logger.debug("Latitude :", location.getLongitude() + "");
        }
        try {
            // These fields are added even when location is null; the request then carries only the
            // credentials and the command.
            jsonObject.put("api_key", "AndroidAPI");
            jsonObject.put("version", "0.1");
            UserData userData = AlarmDatabase.getInstance().getUserData();
            jsonObject.put("user_id", userData.getUserId());
            jsonObject.put("auth_token", userData.getAuthToken());
            jsonObject.put("command", "markSafe");
            // The stored body and endpoint match the task's parameters below. The returned row id
            // becomes the task's statusId.
            long statusId = AlarmDatabase.getInstance().insertAlert("sendsafe", jsonObject.toString(), "", 0, AppUtils.getApiBaseUrl() + "doAction", "S");
            SafeSendTask safeSendTask = new SafeSendTask(application);
            String path = AppUtils.getApiBaseUrl() + "doAction";
            // The order is body, URL, an empty string and "0", matching the empty string and 0
            // stored with the alert row.
            String[] params = {
                    jsonObject.toString(),
                    path,
                    "",
                    "0"
            };
            safeSendTask.statusId = String.valueOf(statusId);
            safeSendTask.execute(params);
            // Set right after execute returns; nothing here checks the task's outcome.
            AppUtils.safeSent = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
