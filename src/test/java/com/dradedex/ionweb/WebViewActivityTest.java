/*
 * Robolectric tests of WebViewActivity: its WebView setup, how its WebViewClient handles page
 * starts, load errors, reloads and links, and the requests the page sends through the JavaScript
 * bridge. openApp sets the webScreen and webView fields that post and the tests read, so a test
 * calls it before using them. The static helpers drive the client-id screen and are shared with
 * ClientIdViewActivityTest.
 */
package com.dradedex.ionweb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The URL the client id "demo" resolves to.
     */
    private static final String APP_URL = "https://demo.example.com/";

    private WebViewActivity webScreen;
    private WebView webView;

    // The client-id screen as the launcher activity opens it
    static ClientIdViewActivity openClientIdScreen(WebViewActivity webScreen) {
        // The web screen starts the client-id screen for a result, and its intent is reused so the
        // built screen gets what the web screen sent.
        ShadowActivity.IntentForResult started = shadowOf(webScreen).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ClientIdViewActivity.class, started.intent).setup().get();
    }

    static void typeAndConfirm(ClientIdViewActivity clientIdScreen, String clientId) {
        ((EditText) clientIdScreen.findViewById(R.id.editText_client_id)).setText(clientId);
        // The click listener runs synchronously inside performClick.
        clientIdScreen.findViewById(R.id.button_next).performClick();
    }

    // Hands the client-id screen's result back to the web screen, as Android does
    static void handBack(WebViewActivity webScreen, ClientIdViewActivity clientIdScreen) {
        ShadowActivity result = shadowOf(clientIdScreen);
        // The client-id screen's own intent is the one the web screen started, which lets
        // Robolectric match the result to its request code.
        shadowOf(webScreen).receiveResult(clientIdScreen.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    // The web screen with the local client id "demo" confirmed on the client-id screen
    private ShadowWebView openApp() {
        // Follows a user's steps: start, open the client-id screen, confirm "demo", return the
        // result.
        webScreen = Robolectric.setupActivity(WebViewActivity.class);
        ClientIdViewActivity clientIdScreen = openClientIdScreen(webScreen);
        typeAndConfirm(clientIdScreen, "demo");
        handBack(webScreen, clientIdScreen);
        webView = webScreen.findViewById(R.id.webview);
        return shadowOf(webView);
    }

    private static WebResourceRequest requestFor(final String url) {
        // Only the URL varies; the other members give fixed values for a main-frame GET without
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void startBuildsTheWebScreenAndOpensTheClientIdScreen() {
        webScreen = Robolectric.setupActivity(WebViewActivity.class);
        webView = webScreen.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The user agent ends with the app name and version, "ionweb/1.0".
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ionweb/1.0"));
        // The bridge is exposed to page scripts under the name AndroidNativeShell.
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidNativeShell") instanceof WebAppInterface);
        assertEquals(ClientIdViewActivity.class.getName(),
                shadowOf(webScreen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loadingErrorsReloadAndSwipe() throws Exception {
        ShadowWebView shadow = openApp();
        assertEquals(APP_URL, shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();
        SwipeRefreshLayout swipe = webScreen.findViewById(R.id.swiperefresh);
        View reload = webScreen.findViewById(R.id.button_reload);

        // A page on another host leaves swipe-to-refresh on.
        client.onPageStarted(webView, "https://elsewhere.example.net/", null);
        assertTrue(swipe.isEnabled());
        // A page without a host, and an error while it loads
        client.onPageStarted(webView, "data:text/html,hello", null);
        assertTrue(swipe.isEnabled());
        // An error for a subresource while no app page is loading.
        client.onReceivedError(webView, requestFor(APP_URL + "style.css"), (WebResourceError) null);
        client.onPageStarted(webView, APP_URL + "page", null);
        // Starting a page on the app's host starts the refresh indicator and turns swiping off.
        assertTrue(swipe.isRefreshing());
        assertFalse(swipe.isEnabled());

        // Only an error of the started page shows the error
        client.onReceivedError(webView, requestFor(APP_URL + "style.css"), (WebResourceError) null);
        // A subresource error leaves the reload button hidden.
        assertEquals(View.GONE, reload.getVisibility());
        // An error for the started page's own URL, followed by its finish, stops the indicator and
        // swaps the WebView for the reload message and button.
        client.onReceivedError(webView, requestFor(APP_URL + "page"), (WebResourceError) null);
        client.onPageFinished(webView, APP_URL + "page");
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, webScreen.findViewById(R.id.textView_reload).getVisibility());
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        webView.loadUrl(APP_URL + "page");
        // The reload button loads APP_URL, not the current page, and hides itself again.
        reload.performClick();
        assertEquals(APP_URL, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, reload.getVisibility());

        webView.loadUrl(APP_URL + "page");
        // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to
        // fire a refresh as a swipe would. That refresh also loads APP_URL.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(APP_URL, shadow.getLastLoadedUrl());
    }

    private static void send(WebAppInterface bridge, JSONObject request) throws Exception {
        // The request goes in as a JSON string beside reqId 7, inside an envelope whose endPoint
        // "answer" names the page function the reply calls. The expected answer('{"reqId":7,...}')
        // shows this.
        String message = new JSONObject().put("reqId", 7).put("request", request.toString()).toString();
        bridge.postMessage(new JSONObject().put("endPoint", "answer").put("message", message).toString());
    }

    private String post(WebAppInterface bridge, JSONObject request) throws Exception {
        send(bridge, request);
        // Idling runs the reply posted to the UI thread before the evaluated script is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeRequestsAreAnsweredThroughJavaScript() throws Exception {
        ShadowWebView shadow = openApp();
        WebAppInterface bridge = (WebAppInterface) shadow.getJavascriptInterface("AndroidNativeShell");
        JSONObject request = new JSONObject().put("ionweb_controlReqId", "getVersionName");
        // getVersionName answers "1.0" as a JSON string.
        assertEquals("answer('{\"reqId\":7,\"response\":\"1.0\"}')", post(bridge, request));
        assertEquals("1.0", bridge.getVersionName());

        // editConfig returns the given config with shell.forcedClientId set to the current client
        // id "demo".
        request.put("ionweb_controlReqId", "editConfig").put("config", "{\"shell\":{}}");
        assertEquals("answer('{\"reqId\":7,\"response\":{\"shell\":{\"forcedClientId\":\"demo\"}}}')",
                post(bridge, request));

        // The reload waits for the UI thread, as the bridge calls in on its own
        send(bridge, new JSONObject().put("ionweb_controlReqId", "onReload"));
        // No reload has happened before the idle.
        assertEquals(0, shadow.getReloadInvocations());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, shadow.getReloadInvocations());

        post(bridge, new JSONObject().put("ionweb_controlReqId", "addExternalDomain").put("domain", "ext.example.org"));
        // An added external domain counts as not safe.
        assertFalse(bridge.isSafe("ext.example.org"));

        // Below SDK 19 the answer goes through loadUrl as a javascript: URL
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            post(bridge, new JSONObject().put("ionweb_controlReqId", "getVersionName"));
            assertEquals("javascript:answer('{\"reqId\":7,\"response\":\"1.0\"}')", shadow.getLastLoadedUrl());
        } finally {
            // SDK_INT is static, so the finally block sets it back to 35 even when the assertion
            // fails, keeping later tests on that level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void linksToExternalDomainsOpenInTheBrowser() {
        ShadowWebView shadow = openApp();
        ((WebAppInterface) shadow.getJavascriptInterface("AndroidNativeShell")).addExternalDomain("ext.example.org");
        WebViewClient client = shadow.getWebViewClient();
        // Drains the client-id screen's intent so the later checks see only intents from links.
        shadowOf(webScreen).getNextStartedActivity(); // the client-id screen

        // false lets the WebView load the app-host link itself, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, APP_URL + "next"));
        assertNull(shadowOf(webScreen).getNextStartedActivity());
        // true means the app took the link and started an ACTION_VIEW intent for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://ext.example.org/doc"));
        Intent browser = shadowOf(webScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ext.example.org/doc", browser.getDataString());
        // A link without a host, such as an email link
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        assertEquals("mailto:info@example.com", shadowOf(webScreen).getNextStartedActivity().getDataString());
    }
}
