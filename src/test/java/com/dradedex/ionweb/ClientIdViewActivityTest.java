/*
 * Robolectric tests of choosing a client id. Creating WebViewActivity starts ClientIdViewActivity
 * for a result, and the id typed or saved there is resolved to an app URL. Handing the result back
 * makes the web screen load that URL. Some ids resolve within the click, while others go over HTTP
 * to the resolver on port 8089, so those tests poll the main looper until the answer arrives.
 */
package com.dradedex.ionweb;

import static android.os.Looper.getMainLooper;
import static com.dradedex.ionweb.WebViewActivityTest.handBack;
import static com.dradedex.ionweb.WebViewActivityTest.openClientIdScreen;
import static com.dradedex.ionweb.WebViewActivityTest.typeAndConfirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ResolverServer;

@RunWith(RobolectricTestRunner.class)
public class ClientIdViewActivityTest {

    @BeforeClass
    public static void startResolver() throws Exception {
        // main returns once the server is listening, so the server keeps answering for the tests
        // that follow.
        ResolverServer.main(new String[] {"8089"}); // the shipped config's url_provider
    }

    private static String loadedUrl(WebViewActivity webScreen) {
        // The last URL the shadow WebView was asked to load.
        return shadowOf((WebView) webScreen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; on timeout it returns without failing and
        // leaves the next assertion to report. Each round idles the main looper, so callbacks
        // posted by the background request get run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void localClientIdIsSavedAndItsUrlLoaded() {
        WebViewActivity webScreen = Robolectric.setupActivity(WebViewActivity.class);
        ClientIdViewActivity clientIdScreen = openClientIdScreen(webScreen);
        assertEquals("ionweb", ((TextView) clientIdScreen.findViewById(R.id.textViewAppName)).getText().toString());

        // The screen finishes inside the click with no polling, returning the id and caching it in
        // preferences.
        typeAndConfirm(clientIdScreen, "demo");
        assertTrue(clientIdScreen.isFinishing());
        assertEquals("demo", shadowOf(clientIdScreen).getResultIntent().getStringExtra("clientId"));
        assertEquals("demo", clientIdScreen.getSharedPreferences("PrefFileName", 0).getString("CachedClientId", null));
        handBack(webScreen, clientIdScreen);
        assertEquals("https://demo.example.com/", loadedUrl(webScreen));
        assertEquals("demo", webScreen.getClientId());
    }

    @Test
    public void unknownClientIdShowsFailureAndRemoteOneIsResolvedByTheServer() throws Exception {
        WebViewActivity webScreen = Robolectric.setupActivity(WebViewActivity.class);
        ClientIdViewActivity clientIdScreen = openClientIdScreen(webScreen);
        View field = clientIdScreen.findViewById(R.id.editText_client_id);

        // The resolver answers 404 for an id it doesn't hold, and the screen shows this as the
        // match-failure dialog.
        typeAndConfirm(clientIdScreen, "nobody");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(clientIdScreen.getString(R.string.clientIdMatchFailureTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(clientIdScreen.getString(R.string.clientIdMatchFailureMessage),
                shadowOf(dialog).getMessage().toString());
        // The screen stays open with the field enabled for another try.
        assertFalse(clientIdScreen.isFinishing());
        assertTrue(field.isEnabled());

        typeAndConfirm(clientIdScreen, "remote1");
        // While the remote lookup runs, the field and button are disabled and the progress bar
        // shows.
        assertFalse(field.isEnabled());
        assertFalse(clientIdScreen.findViewById(R.id.button_next).isEnabled());
        assertEquals(View.VISIBLE, clientIdScreen.findViewById(R.id.progressBar).getVisibility());
        waitFor(clientIdScreen::isFinishing);
        handBack(webScreen, clientIdScreen);
        assertEquals("https://remote1.example.org/", loadedUrl(webScreen));
    }

    @Test
    public void savedClientIdIsResolvedWithoutTyping() {
        WebViewActivity webScreen = Robolectric.setupActivity(WebViewActivity.class);
        // commit() writes synchronously, so the id is stored before the client-id screen is
        // created and reads it.
        webScreen.getSharedPreferences("PrefFileName", 0).edit().putString("CachedClientId", "acme").commit();
        ClientIdViewActivity clientIdScreen = openClientIdScreen(webScreen);
        // The screen finishes during setup, before any typing.
        assertTrue(clientIdScreen.isFinishing());
        handBack(webScreen, clientIdScreen);
        assertEquals("https://acme.example.com/app/", loadedUrl(webScreen));
    }

    @Test
    public void backMovesTheAppToTheBackground() {
        ClientIdViewActivity clientIdScreen = openClientIdScreen(Robolectric.setupActivity(WebViewActivity.class));
        // Back sends the task to the background without finishing the screen, so the web screen
        // gets no result.
        clientIdScreen.onBackPressed();
        assertTrue(shadowOf(clientIdScreen).isTaskMovedToBack());
        assertFalse(clientIdScreen.isFinishing());
    }
}
