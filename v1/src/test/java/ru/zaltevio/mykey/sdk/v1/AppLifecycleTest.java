/*
 * Runs an activity through foreground, background and back, and follows the core's logging of
 * these moves through an alternative logger. It also checks that a zero background timeout leaves
 * the earlier value in place. It then checks that only a return after that timeout logs a Back
 * message.
 */
package ru.zaltevio.mykey.sdk.v1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * ProcessLifecycleOwner attaches to the first application of a JVM, so this class holds one test.
 * Robolectric creates a manifest's providers only when asked: the test starts androidx.startup's
 * provider, as Android does when the app's process starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    /**
     * MyKey's instance and logger are static, so both are cleared after the test.
     */
    @After
    public void tearDown() {
        MyKey.destroy();
        MyKey.setAlternativeLogger(null);
    }

    @Test
    public void activityStartAndStopReachTheCore() throws Exception {
        final List<String> messages = new ArrayList<>();
        MyKey.setAlternativeLogger((level, tag, message, throwable) -> {
            // Keeps only lifecycle messages, trimmed to their first five characters, such as "In
            // FG", "In BG" or "Back ".
            if (message.startsWith("In ") || message.startsWith("Back from background")) {
                messages.add(message.substring(0, 5));
            }
        });
        Robolectric.setupContentProvider(InitializationProvider.class);
        final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // initNonQual shows no warning dialog, so the instance exists right after this call.
        MyKey.initNonQual(controller.get(), MyKey.RootCertificateType.Production, MyKey.LOG_INFO, new InitRecorder());

        final MyKey myKey = MyKey.getInstance();
        myKey.setHandlesBackgroundTimeout(1000);
        // A zero is ignored, as the assertion shows: the timeout stays at 1000 ms.
        myKey.setHandlesBackgroundTimeout(0);
        assertEquals(1000, _MyKeyCore.timeoutMillis);

        controller.start().resume();
        controller.pause().stop();
        // ProcessLifecycleOwner reports going to background after a delay, so the main looper is
        // advanced one second for that event to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("In FG", "In BG"), messages);

        // Waits longer than the 1000 ms timeout, so the next return also logs the Back message.
        Thread.sleep(1200);
        controller.restart().resume();
        assertEquals(List.of("In FG", "In BG", "In FG", "Back "), messages);

        messages.clear();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart();
        // A return right after the background move adds no Back message.
        assertEquals(List.of("In BG", "In FG"), messages);
    }
}
