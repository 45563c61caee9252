/*
 * Parses a Kinit QR's JSON into kid, title, description and url, and sets state according to
 * whether the required fields are present. isCorrect then reads only that state.
 */
package ru.zaltevio.mykey.sdk.v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A token initialization QR code (type Kinit), activated with MyKey.activate.
 */
public class QRCodeKinit extends QRCode {
    final String kid;
    final String title;
    final String description;
    final String serviceUrl;
    QRContentState state;

    /**
     * Reads kid, title, description, url and data. Without kid, url or data the code is
     * incorrect.
     */
    public QRCodeKinit(String qrValue) throws JSONException {
        super(qrValue);
        // Text that is not a JSON object makes JSONObject throw JSONException, which this
        // constructor passes on to its caller.
        final JSONObject json = new JSONObject(qrValue);
        kid = JsonUtils.getString(json, "kid");
        title = JsonUtils.getString(json, "title");
        description = JsonUtils.getString(json, "description");
        serviceUrl = JsonUtils.getString(json, "url");
        final String data = JsonUtils.getString(json, "data");
        // title and description may be absent. For example, {"kid":"k1","url":"u"} lacks data and
        // so gives incorrect.
        if (kid == null || serviceUrl == null || data == null) {
            state = QRContentState.incorrect;
        } else {
            state = QRContentState.notActivated;
            state.data = data;
        }
    }

    /**
     * Takes every field as given, with no parsing and no checks.
     */
    QRCodeKinit(String qrValue, String kid, String title, String description, QRContentState state, String serviceUrl) {
        super(qrValue);
        this.kid = kid;
        this.title = title;
        this.description = description;
        this.state = state;
        this.serviceUrl = serviceUrl;
    }

    boolean isCorrect() {
        return state != QRContentState.incorrect;
    }

    public String getKid() {
        return kid;
    }

    public enum QRContentState {
        incorrect, notActivated, activated;

        String data;
        PassManager passManager;
    }
}
