/*
 * Resolves a client id to an app URL through a remote HTTP service whose base URL comes from the
 * url_provider config value. fetchAppUrl builds the request URL and runs an HttpGetRequest. It
 * then reports through OnResult either the app_url field of the JSON reply or null.
 */
package com.dradedex.ionweb;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteAppUrlResolver {
    public interface OnResult {
        void onResponse(String appUrl, String error);
    }

    public static void fetchAppUrl(Context context, String clientId, final OnResult callback) {
        String remoteResolverUrl = Helper.getConfigValue(context, "url_provider");
        if (remoteResolverUrl == null) {
            // With no resolver configured, the callback fires at once with this message, which the
            // caller shows as the dialog text.
            callback.onResponse(null, "Please, provide the remote resolver url");
        } else {
            String encodedClientId = Uri.encode(clientId);
            String finalUrl = remoteResolverUrl + "/" + encodedClientId;
            HttpGetRequest getRequest = new HttpGetRequest(new HttpGetRequest.OnResult() {
                @Override
                public void onResponse(String result, String error) {
                    String appUrl = null;
                    if (result != null) {
                        try {
                            JSONObject resultJson = new JSONObject(result);
                            appUrl = resultJson.getString("app_url");
                        } catch (JSONException e) {}
                    }
                    // A missing body, invalid JSON or absent app_url all end here with both
                    // arguments null, so the caller falls back to its generic message.
                    callback.onResponse(appUrl, null);
                }
            });
            try {
                getRequest.execute(finalUrl);
            } catch (Exception e) {
                callback.onResponse(null, null);
            }
        }
    }
}
