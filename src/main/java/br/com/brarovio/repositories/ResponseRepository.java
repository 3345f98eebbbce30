package br.com.brarovio.repositories;

import android.os.Bundle;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Turns the library's result bundles into what JS receives: a JSON object for promises, a map for
 * view events.
 */
public class ResponseRepository {

    /**
     * Always carries code, status and message (the latter two only when the bundle has them), then
     * each chosen key that the bundle holds.
     */
    public static JSONObject getJSONFromBundle(Bundle bundle, List<String> chosen) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("code", bundle.getInt("code"));
        json.put("status", bundle.getString("status"));
        json.put("message", bundle.getString("message"));
        if (chosen != null) {
            for (String key : chosen) {
                if (bundle.containsKey(key)) {
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
        }
        return json;
    }

    public static WritableMap convertBundleToMap(Bundle bundle) {
        return Arguments.fromBundle(bundle);
    }
}
