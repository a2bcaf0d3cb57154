/*
 * Lets an interrupted tus upload resume. It maps each upload fingerprint, used as the preference
 * key, to its upload URL. Writes use apply(), so they complete asynchronously.
 */
package be.elmemex.amicimi.utils.upload;

import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;

import io.tus.java.client.TusURLStore;

/** tus resume store: upload fingerprint -> upload URL, kept in the SharedPreferences it is given. */
public class TusPreferencesURLStore implements TusURLStore {

    private final SharedPreferences preferences;

    public TusPreferencesURLStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public URL get(String fingerprint) {
        String url = preferences.getString(fingerprint, null);
        try {
            return url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            // A stored value that no longer parses is dropped so later lookups skip it. The caller
            // sees no URL and starts a new upload.
            remove(fingerprint);
            return null;
        }
    }

    @Override
    public void set(String fingerprint, URL url) {
        preferences.edit().putString(fingerprint, url.toString()).apply();
    }

    @Override
    public void remove(String fingerprint) {
        preferences.edit().remove(fingerprint).apply();
    }
}
