/*
 * Reads app metadata from the package manager and settings from the bundled config.json asset.
 * Every config lookup reopens and reparses the asset, and any read or JSON failure yields an empty
 * object, so callers get null instead of an exception.
 */
package com.dradedex.ionweb;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        try {
            // Flag 0 asks for no extra package details, since only versionName is read; an unknown
            // package gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // The app's config ships as assets/config.json
    private static JSONObject getConfig(Context context) {
        try (InputStream in = context.getAssets().open("config.json")) {
            // The "\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            return new JSONObject();
        }
    }

    public static String getConfigValue(Context context, String key) {
        // An absent key gives null rather than an empty string.
        return getConfig(context).optString(key, null);
    }

    // The local dictionary is the config's "clients" object: client id -> app url
    public static String clientIdToAppUrlUsingLocalDictionary(Context context, String clientId) {
        JSONObject clients = getConfig(context).optJSONObject("clients");
        // Null when "clients" is missing or isn't an object, or when it has no entry for the id.
        return clients == null ? null : clients.optString(clientId, null);
    }
}
