/*
 * create builds an instance from the service's base url and the app instance's id. activate posts
 * a four-field url-encoded form and turns the HTTP status into an Error whose type tells the
 * outcome. Any IOException on the way, including one from encoding, is logged and becomes type 3
 * instead of propagating.
 */
package ru.zaltevio.mykey.sdk.v1;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ru.zaltevio.mykey.sdk.v1.utils.Error;

/**
 * Activates a Kinit token at the SDK's service for one instance of the app.
 */
final class PassManager {
    final String serviceUrl;
    /**
     * Sent as the form's id field with each activation.
     */
    final String instanceId;
    final boolean flag;

    private PassManager(String serviceUrl, String instanceId, boolean flag) {
        this.serviceUrl = serviceUrl;
        this.instanceId = instanceId;
        this.flag = flag;
    }

    static PassManager create(String serviceUrl, String instanceId, boolean flag) {
        return new PassManager(serviceUrl, instanceId, flag);
    }

    /**
     * Posts the token to serviceUrl/kinit/activate: error 0 when the service accepts it, 5 when it
     * refuses the code, 4 for another answer, 3 when it can't be reached.
     */
    Error activate(String data, String code, String kid) {
        try {
            final HttpURLConnection connection = TokenManager.open(serviceUrl + "/kinit/activate");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Encoding each value keeps & and = inside a value from splitting the form: code "1&2"
            // is sent as "1%262". ServiceStub decodes each field and needs all four, answering 400
            // otherwise, which lands in the default case as type 4.
            final String form = "kid=" + encode(kid) + "&data=" + encode(data) + "&code=" + encode(code) + "&id=" + encode(instanceId);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and returns 403 or 404 without throwing, so those
            // statuses reach the switch rather than the catch.
            final int status = connection.getResponseCode();
            connection.disconnect();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    return new Error(0);
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return new Error(5);
                default:
                    return new Error(4);
            }
        } catch (IOException e) {
            Logger.error("PassManager", "Service " + serviceUrl + " is unreachable", e);
            return new Error(3);
        }
    }

    /**
     * URLEncoder.encode with a charset name declares UnsupportedEncodingException, an IOException,
     * so activate's catch handles it as type 3.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
