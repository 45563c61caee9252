/*
 * All of the activity's work runs in callbacks. onCreate makes a TextView the whole content and
 * passes the activity itself to MyKey.init as its InitCallback. Once success arrives, the QR
 * analysis, the activation and the versions query run from there, each reading its input from the
 * launching intent's extras. show only appends, so output gathers every step's line in the order
 * the callbacks run.
 */
package ru.zaltevio.mykey.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import ru.zaltevio.mykey.sdk.v1.MyKey;
import ru.zaltevio.mykey.sdk.v1.QRCode;
import ru.zaltevio.mykey.sdk.v1.QRCodeKinit;
import ru.zaltevio.mykey.sdk.v1.utils.APIVersionsCallback;
import ru.zaltevio.mykey.sdk.v1.utils.Error;
import ru.zaltevio.mykey.sdk.v1.utils.InitCallback;
import ru.zaltevio.mykey.sdk.v1.utils.QRCodeCallback;

/**
 * A host app's screen: inits the SDK, then analyzes a Kinit QR code, activates it with a code and
 * asks the service's API versions of operations, showing each result.
 */
public class ExampleActivity extends Activity implements InitCallback {
    /**
     * Keys of the intent extras that success reads; ExampleLauncher sets all three.
     */
    public static final String EXTRA_QR = "qr";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_SERVICE_URL = "serviceUrl";
    /**
     * Package-visible so that ExampleLauncher can poll the text shown.
     */
    TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = new TextView(this);
        setContentView(output);
        // Passing this as the callback means nothing past init starts until success or error is
        // called.
        MyKey.init(this, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, this);
    }

    private void show(String line) {
        output.append(line + "\n");
    }

    @Override
    public void onCustomizationReady() {
        show("Customization ready");
    }

    @Override
    public void success(MyKey myKey) {
        show("MyKey SDK " + MyKey.getVersion() + " initialized");
        final QRCode qrCode = MyKey.analyzeQR(getIntent().getStringExtra(EXTRA_QR));
        // instanceof is false for null too, so a missing extra or an unrecognised code stops here.
        if (!(qrCode instanceof QRCodeKinit)) {
            show("Not a Kinit QR code");
            return;
        }
        show("Kinit QR code of token " + ((QRCodeKinit) qrCode).getKid());
        MyKey.activate((QRCodeKinit) qrCode, getIntent().getStringExtra(EXTRA_CODE), new QRCodeCallback() {
            @Override
            public void success(QRCodeKinit activated) {
                show("Token " + activated.getKid() + " activated");
            }

            @Override
            public void error(Error error) {
                show("Activation failed: error " + error.getType());
            }
        });
        // This request is started right after activate is called, not from its callback, so it
        // runs whether or not activation succeeds.
        myKey.getAvailableAPIVersions(getIntent().getStringExtra(EXTRA_SERVICE_URL), MyKey.Endpoint.operations, new APIVersionsCallback() {
            @Override
            public void success(List<String> versions) {
                show("API versions of operations: " + versions);
            }

            @Override
            public void error(Error error) {
                show("API versions failed: error " + error.getType());
            }
        });
    }

    @Override
    public void error(Error error) {
        show("Initialization failed: error " + error.getType() + " " + error.getMessage());
    }
}
