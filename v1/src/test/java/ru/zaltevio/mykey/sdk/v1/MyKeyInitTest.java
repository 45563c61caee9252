/*
 * Drives MyKey.init and initNonQual on a Robolectric activity. Through the warning dialog it
 * checks the callbacks, the shared instance, the revocation and TLS settings, and the saved
 * do-not-ask choices. It checks the error types for bad input and for repeated init. It also
 * checks the time sync, once without a URL and once against a local socket that answers with a
 * Date one hour ahead. Every test relies on tearDown clearing the static instance and logger.
 */
package ru.zaltevio.mykey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.ZalteVio.JCP.tools.pref_store.AndroidPrefStore;
import ru.ZalteVio.ssl.util.TLSSettings;

@RunWith(RobolectricTestRunner.class)
public class MyKeyInitTest {
    /**
     * JUnit builds a new test object per test, so each test gets a freshly set up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        MyKey.destroy();
        MyKey.setAlternativeLogger(null);
    }

    /**
     * Uses LOG_DEBUG and hands back the recorder so a test can check the callbacks after the
     * dialog is handled.
     */
    private InitRecorder init(MyKey.RootCertificateType type) {
        final InitRecorder recorder = new InitRecorder();
        MyKey.init(activity, type, MyKey.LOG_DEBUG, recorder);
        return recorder;
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void pressContinue(Dialog dialog) {
        dialog.findViewById(R.id.mykey_warning_continue).performClick();
    }

    /**
     * Reads the revocation switch that init stores under AndroidPrefStore's preferences, false
     * when it was never written.
     */
    private boolean revocationEnabled() {
        return activity.getSharedPreferences(AndroidPrefStore.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean("Enable_revocation_default", false);
    }

    /**
     * Under Robolectric only the antivirus warning is raised, which makes this the plain
     * production path.
     */
    @Test
    public void initShowsAntivirusWarningAndSucceedsOnContinue() {
        final InitRecorder recorder = init(MyKey.RootCertificateType.Production);
        // Customization is reported before the dialog is answered, while success waits for
        // continue.
        assertTrue(recorder.customizationReady);
        assertNull(recorder.instance);
        assertNull(MyKey.getInstance());

        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shown(dialog, R.id.mykey_warning_antivirus));
        assertFalse(shown(dialog, R.id.mykey_warning_root));
        assertFalse(shown(dialog, R.id.mykey_warning_spy_apps));
        assertFalse(shown(dialog, R.id.mykey_warning_developer));
        // The click runs proceed and then applyTlsSettings, and success has already arrived when
        // the next assertions run.
        pressContinue(dialog);

        assertFalse(dialog.isShowing());
        assertNull(recorder.error);
        assertNotNull(recorder.instance);
        assertSame(recorder.instance, MyKey.getInstance());
        assertNotNull(MyKey.getAppearance());
        assertNotNull(MyKey.getLayoutsMapper());
        // Production turns revocation on and forbids turning TLS validation off.
        assertTrue(revocationEnabled());
        assertTrue(TLSSettings.isTlsProhibitDisabledValidation());
    }

    @Test
    public void developmentShowsDialogDespiteDoNotAskAndTurnsRevocationOff() {
        // Ticks all three do-not-ask flags beforehand, using the key names the dialog's choices
        // are stored under.
        activity.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).edit()
                .putBoolean("root_do_not_ask", true).putBoolean("antivirus_do_not_ask", true)
                .putBoolean("spy_apps_do_not_ask", true).commit();
        final InitRecorder recorder = init(MyKey.RootCertificateType.Development);

        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The developer warning has no do-not-ask box, so a Development root still brings up the
        // dialog.
        assertTrue(shown(dialog, R.id.mykey_warning_developer));
        // Its do-not-ask flag was set beforehand, so the antivirus warning stays hidden.
        assertFalse(shown(dialog, R.id.mykey_warning_antivirus));
        pressContinue(dialog);

        assertNotNull(recorder.instance);
        // Development turns revocation off and allows TLS validation to be disabled, the reverse
        // of production.
        assertFalse(revocationEnabled());
        assertFalse(TLSSettings.isTlsProhibitDisabledValidation());
    }

    @Test
    public void initNonQualSucceedsAtOnceWithoutChecks() {
        final InitRecorder recorder = new InitRecorder();
        MyKey.initNonQual(activity, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, recorder);

        // No dialog at all: initNonQual skips the device checks.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(recorder.customizationReady);
        assertSame(MyKey.getInstance(), recorder.instance);
        assertNotNull(recorder.instance);
    }

    @Test
    public void initErrors() {
        final InitRecorder noContext = new InitRecorder();
        MyKey.init(null, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, noContext);
        // A null context fails first with type 24.
        assertEquals(24, noContext.error.getType());

        final InitRecorder noCertificate = init(null);
        // A null root certificate type gives 22, with a message taken from the mykey_error_22
        // resource.
        assertEquals(22, noCertificate.error.getType());
        assertNotNull(noCertificate.error.getMessage());
        assertNull(MyKey.instance);

        MyKey.initNonQual(activity, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, new InitRecorder());
        final MyKey ready = MyKey.getInstance();
        final InitRecorder again = init(MyKey.RootCertificateType.Production);
        // A second init while an instance exists gives 28 and leaves the first instance in place.
        assertEquals(28, again.error.getType());
        assertNull(again.instance);
        assertSame(ready, MyKey.getInstance());
    }

    @Test
    public void destroyLetsANewInitSucceed() {
        MyKey.initNonQual(activity, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, new InitRecorder());
        // destroy clears the static instance, so a later initNonQual succeeds again.
        MyKey.destroy();
        assertNull(MyKey.getInstance());

        final InitRecorder recorder = new InitRecorder();
        MyKey.initNonQual(activity, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, recorder);
        assertNotNull(recorder.instance);
        assertEquals("1.0.0.57-nfc", MyKey.getVersion());
    }

    /**
     * A ticked box keeps its warning away on later inits, while a newly raised warning still
     * shows.
     */
    @Test
    public void tickedBoxesKeepWarningsAwayUntilTheDeviceChanges() {
        init(MyKey.RootCertificateType.Production);
        final Dialog first = ShadowDialog.getLatestDialog();
        ((CheckBox) first.findViewById(R.id.mykey_do_not_ask_antivirus)).setChecked(true);
        // Saves the ticked antivirus box through proceed.
        pressContinue(first);
        MyKey.destroy();

        final InitRecorder quiet = init(MyKey.RootCertificateType.Production);
        // Still the first dialog: with antivirus suppressed and nothing else raised, init
        // succeeded without a new dialog.
        assertSame(first, ShadowDialog.getLatestDialog());
        assertNotNull(quiet.instance);
        MyKey.destroy();

        // Installs a package that the core lists among spy apps, so a new warning is raised.
        SdkToolsTest.install(activity.getPackageManager(), "com.anydesk.anydeskandroid", "AnyDesk");
        init(MyKey.RootCertificateType.Production);
        final Dialog warned = ShadowDialog.getLatestDialog();
        assertTrue(shown(warned, R.id.mykey_warning_spy_apps));
        assertFalse(shown(warned, R.id.mykey_warning_antivirus));
        // The spy-apps line carries the installed app's label, joined into the warning text.
        assertTrue(((TextView) warned.findViewById(R.id.mykey_warning_spy_apps)).getText().toString().contains("AnyDesk"));
    }

    /**
     * The test resources have no sync URL, so time sync fails and a connectivity warning is
     * logged.
     */
    @Test
    public void timeSyncAtInitWithoutUrlReportsConnectivityIssue() throws Exception {
        final BlockingQueue<String> warnings = new ArrayBlockingQueue<>(16);
        MyKey.setAlternativeLogger((level, tag, message, throwable) -> {
            if (message.startsWith("Time is not corrected due to connectivity issue")) {
                warnings.add(message);
            }
        });
        MyKey.initNonQual(activity, MyKey.RootCertificateType.Production, MyKey.LOG_WARNING, new InitRecorder());
        // The result comes from the sync thread, so the test waits up to ten seconds for it.
        assertNotNull(warnings.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void timeSyncCorrectsTheClockByTheServersDate() throws Exception {
        // A raw socket: com.sun.net.httpserver writes its own Date header
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                // Returns a Date one hour ahead of real UTC time with no body, which is enough for
                // getHeaderFieldDate.
                client.getOutputStream().write(("HTTP/1.1 204 No Content\r\nDate: " + DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1)) + "\r\nConnection: close\r\n\r\n").getBytes());
            } catch (IOException ignored) {
                // the assertion below tells
            }
        }).start();
        final String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
        // Points mykey_time_sync_url at the local server by overriding getString in the Resources
        // returned here.
        final Context pointedAtServer = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                final Resources resources = super.getResources();
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.mykey_time_sync_url ? url : super.getString(id);
                    }
                };
            }
        };
        final TotpClock clock = new TotpClock(pointedAtServer);
        final BlockingQueue<TimeSyncManager.TimeSyncResult> results = new ArrayBlockingQueue<>(1);
        try {
            new TimeSyncManager(clock).start(new TimeSyncManager.TimeSyncListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onResult(TimeSyncManager.TimeSyncResult result) {
                    results.add(result);
                }
            });
            // The server is an hour off, far beyond the 30 s tolerance, so the clock is corrected.
            assertEquals(TimeSyncManager.TimeSyncResult.TIME_CORRECTED, results.poll(10, TimeUnit.SECONDS));
        } finally {
            server.close();
        }
        final long offset = clock.now() - System.currentTimeMillis();
        // Allows 5 s around 3600000 ms, covering the Date header's whole seconds and the request
        // time.
        assertTrue("offset " + offset, Math.abs(offset - 3600_000) < 5000);
    }
}
