/*
 * Hosts the web app in a WebView: wires reload controls, enables JavaScript with the
 * AndroidNativeShell bridge and tags the user agent. It also installs a client that routes links
 * and tracks page loads. start then loads the configured app_url, or first asks
 * ClientIdViewActivity for a client id and its resolved URL. Errors on the main page swap the
 * WebView for an error message and reload button; loadAppUrl clears that state and loads appUrl
 * again.
 */
package com.dradedex.ionweb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebViewActivity extends Activity {

    private static final String LOG_TAG = "WebViewActivity";

    private String appUrl;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar spinner;
    private Button buttonReload;
    private TextView textViewError;
    private WebView webView;
    /**
     * Set by showError and cleared by loadAppUrl; onPageFinished shows the WebView only while it
     * is false.
     */
    private boolean inErrorState;
    /**
     * URL of the most recent page start, used to tell main-page errors from errors on other
     * resources.
     */
    private String lastStartedUrl;
    /**
     * Only set from the client id screen's result; stays null when the app URL comes from config.
     */
    private String _clientId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        textViewError = this.findViewById(R.id.textView_reload);
        buttonReload = this.findViewById(R.id.button_reload);
        buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAppUrl();
            }
        });
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // The layout may omit the swipe container; then the standalone spinner is the loading
        // indicator, and setLoadingState handles either being null.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadAppUrl();
                }
            });
        } else {
            spinner = findViewById(R.id.spinner);
        }
        webSettings.setJavaScriptEnabled(true);
        final WebAppInterface webAppInterface = new WebAppInterface(this, webView);
        // The bridge constructor stores only the activity; its webView, used to post reloads and
        // replies, is assigned here.
        webAppInterface.webView = webView;
        webView.addJavascriptInterface(webAppInterface, "AndroidNativeShell");

        String defaultUserAgent = webView.getSettings().getUserAgentString();
        String customizedUserAgent = defaultUserAgent + " ";
        customizedUserAgent += Helper.getApplicationName(this);
        customizedUserAgent += "/";
        customizedUserAgent += Helper.getVersionName(this);
        // The resulting agent is the default string plus a space, the application name, a slash
        // and the version name.
        webView.getSettings().setUserAgentString(customizedUserAgent);



        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // URLs without a host, such as mailto: links, and hosts registered as external
                // open through ACTION_VIEW; returning true stops the WebView from loading them
                // itself.
                boolean result = uri.getHost() == null || !webAppInterface.isSafe(uri.getHost());
                if (result) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                return result;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (swipeRefreshLayout != null) {
                    // Enable swipe to refresh only when outside the app url's domain
                    boolean isNotHostedInAppUrl = !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(appUrl).getHost());
                    swipeRefreshLayout.setEnabled(isNotHostedInAppUrl);
                }
                lastStartedUrl = url;
                setLoadingState(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                setLoadingState(false);
                if (!inErrorState) {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Each overload acts only on its own API range: before Lollipop, the failing URL
                // must equal the last started URL exactly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (lastStartedUrl.equals(failingUrl)) {
                        showError();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri lastStartedUri = Uri.parse(lastStartedUrl);
                    // From Lollipop, the match uses host and path only, so a failing request for
                    // the started page with a different query still shows the error view, while
                    // other resources do not.
                    if (TextUtils.equals(lastStartedUri.getHost(), request.getUrl().getHost()) &&
                            TextUtils.equals(lastStartedUri.getPath(), request.getUrl().getPath())) {
                        showError();
                    }
                }
            }
        });

        start();
    }

    private void start() {
        String hardcodedAppUrl = Helper.getConfigValue(this, "app_url");
        if (hardcodedAppUrl != null) {
            startAppUrl(hardcodedAppUrl);
        } else {
            Intent intent = new Intent(this, ClientIdViewActivity.class);
            // Request code 1 is what onActivityResult checks for the returned extras.
            startActivityForResult(intent, 1);
        }
    }

    private void startAppUrl(String appUrl) {
        this.appUrl = appUrl;
        this.loadAppUrl();
    }

    public String getClientId() {
        return this._clientId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the client id screen started in start()
        if (requestCode == 1) {
            // The extras carry the URL and id that ClientIdViewActivity.confirm put in its result.
            String resolvedAppUrl = data.getStringExtra("appUrl");
            this._clientId = data.getStringExtra("clientId");
            startAppUrl(resolvedAppUrl);
        }
    }

    private void showError() {
        inErrorState = true;
        textViewError.setVisibility(View.VISIBLE);
        buttonReload.setVisibility(View.VISIBLE);
        // Removing the WebView from layout makes the error text and button the visible content
        // until a reload finishes without error.
        webView.setVisibility(View.GONE);
    }

    private void setLoadingState(boolean isLoading) {
        if (spinner != null) {
            spinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(isLoading);
        }
    }

    private void loadAppUrl() {
        // Clearing the flag first lets onPageFinished bring the WebView back once this load
        // completes without a new error.
        inErrorState = false;
        textViewError.setVisibility(View.GONE);
        buttonReload.setVisibility(View.GONE);
        webView.loadUrl(appUrl);
    }
}
