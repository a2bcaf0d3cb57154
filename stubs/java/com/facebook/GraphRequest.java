// Stand-in for the Facebook SDK's GraphRequest: answers /me from the stand-in's signed-in account, with the
// requested "fields" only, calling back on the main thread. Without a current token it answers an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

/**
 * Answers come from the signed-in account, not Facebook's servers; anything after a dot in a
 * field, as in picture.type(large), is dropped and the stored value returned.
 */
public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) { this.token = token; this.callback = callback; }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) { return new GraphRequest(token, callback); }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null || token != AccessToken.getCurrentAccessToken()) {
                callback.onCompleted(null, new GraphResponse(null, "no valid access token"));
                return;
            }
            JSONObject me = new JSONObject();
            String fields = parameters.getString("fields", "id,name");
            try {
                for (String f : fields.split(",")) {
                    String key = f.trim().split("\\.")[0];
                    if (token.user.has(key)) me.put(key, token.user.get(key));
                }
            } catch (org.json.JSONException e) { throw new RuntimeException(e); }
            callback.onCompleted(me, new GraphResponse(me, null));
        });
    }
}
