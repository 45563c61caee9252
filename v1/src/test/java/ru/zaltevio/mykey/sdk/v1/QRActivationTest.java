/*
 * Runs QR parsing, activation and the service version request against a local ServiceStub that
 * knows key k1 with data d1 and code 1234. It serves versions only for operations. Asynchronous
 * callbacks are awaited through Outcome, which idles the main looper. tearDown stops the stub and
 * restores the static request timeout.
 */
package ru.zaltevio.mykey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zaltevio.mykey.sdk.v1.utils.APIVersionsCallback;
import ru.zaltevio.mykey.sdk.v1.utils.Error;
import ru.zaltevio.mykey.sdk.v1.utils.QRCodeCallback;
import ru.zaltevio.mykey.stubs.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class QRActivationTest {
    /**
     * Started per test and stopped in tearDown; the tests stop it early to check the unreachable
     * path.
     */
    private ServiceStub service;

    /** What a callback got, and whether on the main thread. */
    static class Outcome implements QRCodeCallback, APIVersionsCallback {
        /**
         * Holds either the activated QRCodeKinit or the version list, depending on the call.
         */
        Object result;
        Error error;
        /**
         * Set on version success and on error, but not on QR success, which the tests check only
         * in the version case.
         */
        boolean onMainThread;

        @Override
        public void success(QRCodeKinit qrCodeKinit) {
            result = qrCodeKinit;
        }

        @Override
        public void success(List<String> versions) {
            result = versions;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void error(Error error) {
            this.error = error;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
         * posted callbacks run. It stops at the first result or error.
         */
        Outcome await() throws InterruptedException {
            for (int i = 0; i < 1000 && result == null && error == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which getUrl reports.
        service = ServiceStub.start(0, Map.of("k1", new String[]{"d1", "1234"}),
                Map.of("operations", List.of("1.0", "2.0")));
        MyKey.initNonQual(RuntimeEnvironment.getApplication(), MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, new InitRecorder());
    }

    @After
    public void tearDown() {
        service.stop();
        MyKey.destroy();
        // The timeout is static, so a test that changes it would otherwise affect later tests.
        TokenManager.requestsTimeout = 15000;
    }

    private String kinit(String url) {
        // With url null the url field is left out, which makes the QR code incorrect.
        return "{\"type\":\"kInit\",\"kid\":\"k1\",\"title\":\"t\",\"data\":\"d1\"" + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}";
    }

    private Outcome activate(QRCodeKinit qr, String code) {
        final Outcome outcome = new Outcome();
        MyKey.activate(qr, code, outcome);
        return outcome;
    }

    @Test
    public void analyzeQRTellsTheKinds() {
        assertTrue(MyKey.analyzeQR("{\"type\":\"verification\"}") instanceof QRCodeVerification);
        assertTrue(MyKey.analyzeQR("{\"type\":\"newDev\"}") instanceof QRCodeNewDevice);
        final QRCodeKinit kinit = (QRCodeKinit) MyKey.analyzeQR(kinit(service.getUrl()));
        assertEquals("k1", kinit.getKid());
        assertTrue(kinit.isCorrect());
        // Without a url the code parses but is not correct.
        assertFalse(((QRCodeKinit) MyKey.analyzeQR(kinit(null))).isCorrect());
        // Input that is not JSON, has no type, has a null type or has an unknown type gives null,
        // not an exception.
        assertNull(MyKey.analyzeQR("not json"));
        assertNull(MyKey.analyzeQR("{\"kid\":\"k1\"}"));
        assertNull(MyKey.analyzeQR("{\"type\":null}"));
        assertNull(MyKey.analyzeQR("{\"type\":\"other\"}"));
    }

    @Test
    public void activateAtTheService() throws Exception {
        final QRCodeKinit qr = (QRCodeKinit) MyKey.analyzeQR(kinit(service.getUrl()));
        // Activation reports without awaiting: a wrong code gives 10, an empty code gives 2, and
        // no url gives 18.
        assertEquals(10, activate(qr, "0000").error.getType());
        assertEquals(2, activate(qr, "").error.getType());
        assertEquals(18, activate((QRCodeKinit) MyKey.analyzeQR(kinit(null)), "1234").error.getType());

        final QRCodeKinit activated = (QRCodeKinit) activate(qr, "1234").result;
        assertEquals(QRCodeKinit.QRContentState.activated, activated.state);
        assertEquals("k1", activated.getKid());
        assertNotNull(QRCodeKinit.QRContentState.activated.passManager);
        // An already activated code comes back as the same object, even with an empty code.
        assertSame(activated, activate(activated, "").result);

        service.stop();
        // With the stub stopped, the unreachable service gives 3.
        assertEquals(3, activate(qr, "1234").error.getType());
    }

    @Test
    public void apiVersionsOfTheService() throws Exception {
        final Outcome served = new Outcome();
        MyKey.getInstance().getAvailableAPIVersions(service.getUrl(), MyKey.Endpoint.operations, served);
        assertEquals(List.of("1.0", "2.0"), served.await().result);
        // The result was posted to the main thread by TokenManager.
        assertTrue(served.onMainThread);

        final Outcome notServed = new Outcome();
        MyKey.getInstance().getAvailableAPIVersions(service.getUrl(), MyKey.Endpoint.history, notServed);
        // The stub serves no versions for history, so the non-200 answer gives 4.
        assertEquals(4, notServed.await().error.getType());
        assertTrue(notServed.onMainThread);

        service.stop();
        final Outcome noServer = new Outcome();
        MyKey.getInstance().getAvailableAPIVersions(service.getUrl(), MyKey.Endpoint.operations, noServer);
        assertEquals(3, noServer.await().error.getType());
    }

    @Test
    public void requestsTimeoutInterval() throws Exception {
        // Accepts connections into its backlog but never answers, so only the read timeout ends
        // the request.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // 300 ms makes the timeout fire well within Outcome.await's ten seconds, giving error
            // 3.
            MyKey.getInstance().setRequestsTimeoutInterval(300);
            final Outcome outcome = new Outcome();
            MyKey.getInstance().getAvailableAPIVersions("http://127.0.0.1:" + silent.getLocalPort(), MyKey.Endpoint.operations, outcome);
            assertEquals(3, outcome.await().error.getType());
        }
        MyKey.getInstance().setRequestsTimeoutInterval(0);
        // Zero resets the timeout to the 15000 ms default.
        assertEquals(15000, TokenManager.requestsTimeout);
    }
}
