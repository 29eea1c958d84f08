/*
 * Performs one HTTP GET on AsyncTask's background thread and delivers the outcome to a callback on
 * the UI thread. doInBackground packs the outcome as a two-element array, body first and error
 * second, and onPostExecute unpacks it into the callback's two arguments.
 */
package com.dradedex.ionweb;

import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class HttpGetRequest extends AsyncTask<String, Void, String[]> {
    public interface OnResult {
        void onResponse(String result, String error);
    }

    private final OnResult callback;

    public HttpGetRequest(OnResult callback) {
        this.callback = callback;
    }

    // Returns {body, null} on HTTP 200, else {null, error}
    @Override
    protected String[] doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is fetched.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // Any status but 200, for example 404, becomes the error "HTTP 404" with no
                    // body.
                    return new String[] {null, "HTTP " + status};
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String[] {new Scanner(in, "UTF-8").useDelimiter("\\A").next(), null};
                }
            } finally {
                // Runs on both the body and the error return.
                connection.disconnect();
            }
        } catch (Exception e) {
            // URL, connection and read failures turn into the exception's text as the error.
            return new String[] {null, e.toString()};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        // Exactly one of the two arguments is non-null.
        callback.onResponse(result[0], result[1]);
    }
}
