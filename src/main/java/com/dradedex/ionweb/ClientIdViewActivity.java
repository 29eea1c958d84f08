/*
 * Resolves a client id, typed by the user or cached from an earlier run, into an app URL and hands
 * both back to the activity that started this screen. onCreate wires the Next button and then
 * retries any cached id. validateClientId tries the local dictionary first and falls back to the
 * remote resolver while the inputs are disabled. confirm caches the id, sets the result and
 * finishes, while a failure leaves the screen open with a dialog.
 */
package com.dradedex.ionweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ClientIdViewActivity extends Activity {

    /**
     * Key under which confirm stores the last resolved id and checkForCachedClientId reads it
     * back.
     */
    final String ClientIdKey   = "CachedClientId";

    private Button buttonNext;
    private EditText editTextClientId;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_id);
        buttonNext = findViewById(R.id.button_next);
        editTextClientId = findViewById(R.id.editText_client_id);
        progressBar = findViewById(R.id.progressBar);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateClientId(editTextClientId.getText().toString() );
            }
        });
        TextView textViewAppName = findViewById(R.id.textViewAppName);
        textViewAppName.setText(Helper.getApplicationName(this));
        // Start with the inputs enabled and the spinner hidden; the cached check below may switch
        // them straight back to loading.
        setLoading(false);
        checkForCachedClientId();
    }

    private SharedPreferences getSettings(){
        return getSharedPreferences("PrefFileName", MODE_PRIVATE);
    }

    private void checkForCachedClientId() {
        // A cached id is resolved again rather than used directly, so each launch goes through the
        // same local or remote lookup as typed input.
        String cachedClientId = getSettings().getString(ClientIdKey, null);
        if (cachedClientId != null) {
            validateClientId(cachedClientId);
        }
    }

    private void validateClientId(final String clientId) {
        // A non-null local match returns at once with no network call; only a miss reaches the
        // remote resolver.
        String appUrl = Helper.clientIdToAppUrlUsingLocalDictionary(this, clientId);
        if (appUrl != null) {
          confirm(clientId, appUrl);
        }
        else {
            // Disabling the field and button while the request runs keeps a second lookup from
            // starting; the callback re-enables them on both outcomes.
            setLoading(true);
            RemoteAppUrlResolver.fetchAppUrl(this, clientId, new RemoteAppUrlResolver.OnResult(){
                @Override public void onResponse(String appUrl, String error){
                    if (appUrl != null) {
                        confirm(clientId, appUrl);
                    } else {
                        showError(error);
                    }
                    setLoading(false);
                }
            });
        }
    }

    private void confirm(String clientId, String appUrl) {
        // If execution arrives here, the clientId could be resolved without errors.
        // We save it in the SharedPreferences and go to the WebView screen

        SharedPreferences.Editor editor = getSettings().edit();
        editor.putString(ClientIdKey, clientId);
        // commit writes synchronously, so the id is stored before finish ends this screen.
        editor.commit();

        // Go back to calling activity with the result
        Intent data = new Intent();
        data.putExtra("appUrl", appUrl);
        data.putExtra("clientId", clientId);
        // The caller reads these extras in onActivityResult under the same two keys.
        setResult(RESULT_OK, data);

        this.finish();
    }

    private void setLoading(boolean isLoading){
        editTextClientId.setEnabled(!isLoading);
        buttonNext.setEnabled(!isLoading);
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    private void showError(final String reason) {
        final Activity activity = this;
        // Building the dialog inside runOnUiThread keeps it on the UI thread, whichever thread
        // delivers the remote callback.
        runOnUiThread(new Runnable(){
            public void run(){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.clientIdMatchFailureTitle);
                // A null reason, as the remote resolver reports for an unreachable or unparsable
                // reply, falls back to the generic failure text.
                if (reason != null) {
                    builder.setMessage(reason);
                } else {
                    builder.setMessage(R.string.clientIdMatchFailureMessage);
                }
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this screen stays
        // until confirm returns a resolved id.
        moveTaskToBack(true);
    }
}
