/*
 * Bridges the loaded web app and the native shell: WebViewActivity registers an instance as
 * AndroidNativeShell, so page scripts call its annotated methods directly. postMessage decodes a
 * nested JSON envelope and runs the action named by ionweb_controlReqId. When the page supplied
 * both a reqId and an endPoint, it calls that JavaScript function back with the result. The
 * externalDomains list is filled by page calls and read by the activity's link handling through
 * isSafe, so it is a synchronized list.
 */
package com.dradedex.ionweb;

import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
    WebViewActivity webViewActivity;
    WebView webView;
    /**
     * Holds hosts, not full URLs, as normalized by getHost; duplicates are kept, and only contains
     * reads the list.
     */
    List<String> externalDomains = Collections.synchronizedList(new ArrayList<String>());

    /** Instantiate the interface and set the context */
    WebAppInterface(WebViewActivity webViewActivity, WebView webView) {
        // Only the activity is stored here; the webView field is assigned by the caller right
        // after construction and must be set before any message arrives.
        this.webViewActivity = webViewActivity;
    }

    @JavascriptInterface
    public void postMessage(String json) {
        String controlReqId = null;
        String endPoint = null;
        Object reqId = null;
        String request = null;
        Object response = null;
        try {
            // Expected shape: an outer object whose message field is itself a JSON string. That
            // string holds an optional reqId and a request string, which in turn holds
            // ionweb_controlReqId and any action arguments.
            JSONObject mainJSON = new JSONObject(json);
            String message = mainJSON.getString("message");
            endPoint = mainJSON.getString("endPoint");
            if (message != null) {
                JSONObject msgJSON = new JSONObject(message);
                if (msgJSON.has("reqId")) {
                    reqId = msgJSON.get("reqId");
                }
                request = msgJSON.getString("request");
                if (request != null) {
                    JSONObject requestJSON = new JSONObject(request);
                    controlReqId = requestJSON.getString("ionweb_controlReqId");
                    switch (controlReqId) {
                        case "onReload":
                            // JavaScript interface calls arrive on a background thread, so the
                            // reload is posted to the view's UI thread.
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.reload();
                                }
                            });
                            break;
                        case "getVersionName":
                            response = Helper.getVersionName(webViewActivity);
                            break;
                        case "editConfig":
                            response = customizeConfig(request);
                            break;
                        case "addExternalDomain":
                            // This allows the web app to notify that it uses an
                            // external domain whose links are opened in the
                            // native browser
                            String domain = requestJSON.getString("domain");
                            externalDomains.add(getHost(domain));
                        default: break;
                    }
                }
            }
        } catch (JSONException e) {}

        if (endPoint != null && reqId != null) {
            sendResponse(reqId, response, endPoint);
        }
    }

    private JSONObject customizeConfig(String request) {
        JSONObject response = null;

        // Save clientId to the config
        String clientId = this.webViewActivity.getClientId();
        // Without a client id, for instance when the app URL came from config, the result is null
        // and the reply carries no response field.
        if (clientId != null && clientId.length() != 0) {
            try {
                // Get Json object of the config object as it
                // comes serialized from the webapp
                String configStr = new JSONObject(request).getString("config");
                JSONObject configJSON = new JSONObject(configStr);
                final JSONObject shellJSON = configJSON.getJSONObject("shell");

                // For example, config {"shell":{}} with client id abc comes back as
                // {"shell":{"forcedClientId":"abc"}}; a config without a shell object throws and
                // yields null.
                shellJSON.put("forcedClientId", clientId);

                response = configJSON;
            } catch (JSONException e) {}
        }
        return response;
    }

    // Sends the response to the Web side
    private void sendResponse(final Object reqId, final Object response, final String endPoint) {
        final JSONObject resp = new JSONObject();
        try {
            resp.put("reqId", reqId);
            resp.put("response", response);
        } catch (JSONException e) { }
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Escape the JSON so it survives as a single-quoted JS string literal
                String escapedResp = resp.toString().replace("\\", "\\\\").replace("'", "\\'");
                // The replacement order matters: backslashes are doubled before quotes are
                // escaped, since the reverse would double the backslash added for each quote; a'b
                // thus reaches endPoint('a\'b').
                String jsToExecute = endPoint + "('" + escapedResp + "')";
                // evaluateJavascript exists from KitKat on; older versions run the call as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(jsToExecute, null);
                } else {
                    webView.loadUrl("javascript:" + jsToExecute);
                }
            }
        });
    }

    private String getHost(String domain) {
        String domainWithProtocol = domain.contains("://") ? domain : ("http://" + domain);
        return Uri.parse(domainWithProtocol).getHost();
    }

    public boolean isSafe(String domain) {
        // Returns false only when the argument's host was registered, whether through postMessage
        // or addExternalDomain.
        return !externalDomains.contains(getHost(domain));
    }

    @JavascriptInterface
    public String getVersionName() {
        return Helper.getVersionName(this.webViewActivity);
    }

    @JavascriptInterface
    public void addExternalDomain(String domain) {
        externalDomains.add(getHost(domain));
    }
}
