/*
 * Starts ServiceStub on a free port (0) with token k1, data d1, code 1234 and versions 1.0 and 2.0
 * of operations. The QR extra embeds the stub's url, so activation reaches it. setup drives the
 * activity through onCreate, and the click lets init go on. The loop then polls up to 1000 times,
 * 10 ms apart, about 10 s. Each round idles the main looper so that posted callbacks run. The stub
 * is stopped in finally, whatever the outcome.
 */
package ru.zaltevio.mykey.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.zaltevio.mykey.sdk.v1.R;
import ru.zaltevio.mykey.stubs.ServiceStub;

/**
 * Runs the example as its host would: starts the service's stand-in, opens the activity with a
 * QR code and an activation code, presses the security warning's continue button and prints what
 * the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        final ServiceStub service = ServiceStub.start(0, Map.of("k1", new String[]{"d1", "1234"}),
                Map.of("operations", List.of("1.0", "2.0")));
        try {
            final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                    .putExtra(ExampleActivity.EXTRA_QR, "{\"type\":\"Kinit\",\"kid\":\"k1\",\"title\":\"Example\",\"data\":\"d1\",\"url\":\""
                            + service.getUrl() + "\"}")
                    .putExtra(ExampleActivity.EXTRA_CODE, "1234")
                    .putExtra(ExampleActivity.EXTRA_SERVICE_URL, service.getUrl());
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
            ShadowDialog.getLatestDialog().findViewById(R.id.mykey_warning_continue).performClick();
            // "API versions" matches both the success line and the failure line, so the loop ends
            // on either outcome and the assertion decides.
            for (int i = 0; i < 1000 && !activity.output.getText().toString().contains("API versions"); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            final String shown = activity.output.getText().toString();
            System.out.print(shown);
            assertTrue(shown.contains("Token k1 activated") && shown.contains("API versions of operations: [1.0, 2.0]"));
        } finally {
            service.stop();
        }
    }
}
