/*
 * Sends HTTP requests with a shared timeout and turns their results into SDK errors. open sets
 * both timeouts, and TimeSyncManager uses it too. getAvailableAPIVersions builds the URL, reads
 * the body with readBody, parses it as a JSON array of strings, and posts either the list or an
 * Error to the main thread.
 */
package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;

import ru.zaltevio.mykey.sdk.v1.utils.APIVersionsCallback;
import ru.zaltevio.mykey.sdk.v1.utils.Error;

/**
 * Requests to the SDK's service.
 */
final class TokenManager {
    /**
     * Connect and read timeout of every request, in ms.
     */
    static int requestsTimeout = 15000;
    /**
     * Used only to build Error messages from string resources.
     */
    private final Context context;

    TokenManager(Context context) {
        this.context = context;
    }

    /**
     * Only configures the connection; the request goes out on the first call that needs the
     * response.
     */
    static HttpURLConnection open(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(requestsTimeout);
        connection.setReadTimeout(requestsTimeout);
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty body gives "", which
            // JSONArray then rejects, ending in error 4.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Reads GET serviceUrl/endpoint/versions on a background thread and calls back on the main
     * thread: the versions, error 4 for a bad status or body, error 3 when unreachable.
     */
    void getAvailableAPIVersions(final String serviceUrl, final MyKey.Endpoint endpoint, final APIVersionsCallback callback) {
        // Bound to the main looper, so callbacks reach the main thread whichever thread called in.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Error error = null;
            final List<String> versions = new ArrayList<>();
            try {
                final HttpURLConnection connection = open(serviceUrl + "/" + endpoint.name() + "/versions");
                // Sends the request; any status other than 200, such as 404 for an endpoint that
                // is not served, becomes error 4.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = new Error(context, 4);
                } else {
                    final JSONArray array = new JSONArray(readBody(connection));
                    for (int i = 0; i < array.length(); i++) {
                        versions.add(array.getString(i));
                    }
                }
                connection.disconnect();
            } catch (JSONException e) {
                error = new Error(context, 4);
            } catch (IOException e) {
                Logger.error("TokenManager", "Service " + serviceUrl + " is unreachable", e);
                error = new Error(context, 3);
            }
            // error is reassigned above, so this final copy is what the posted lambda can capture.
            final Error result = error;
            mainHandler.post(() -> {
                if (result != null) {
                    // Errors go through BaseCore.finishWithError, while success is guarded against
                    // a null callback here.
                    BaseCore.finishWithError(callback, result);
                } else if (callback != null) {
                    callback.success(versions);
                }
            });
        }, "MyKeyAPIVersions").start();
    }
}
