/*
 * Robolectric tests for the MyKey SDK's static device checks, logger routing, RNG setup, cache
 * clearing, custom dialog layouts and Rutoken NFC container listing. Most tests start the SDK
 * through initNonQual on a Robolectric activity, and tearDown destroys the MyKey singleton and
 * resets the alternative logger. That reset keeps static state from leaking between tests.
 */
package ru.zaltevio.mykey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkToolsTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own set-up activity
     * and package manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        MyKey.destroy();
        MyKey.setAlternativeLogger(null);
    }

    /**
     * Initializes with the Production root certificate and error-only logging, then returns the
     * singleton that the init created.
     */
    private MyKey initNonQual() {
        MyKey.initNonQual(activity, MyKey.RootCertificateType.Production, MyKey.LOG_ERROR, new InitRecorder());
        return MyKey.getInstance();
    }

    /**
     * Registers a fake installed package in the shadow package manager. The label is set through
     * nonLocalizedLabel, which is the name the spy-app map reports.
     */
    static void install(PackageManager packageManager, String packageName, String label) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(packageManager).installPackage(info);
    }

    @Test
    public void deviceChecksFollowTheDeviceOnceInitialized() {
        // Before init every check returns false or empty, even with test-keys tags and both
        // packages installed. After init they report the device. Switching the tags to
        // release-keys afterwards flips checkRoot back, so the check reads the tags on each call.
        ShadowBuild.setTags("test-keys");
        install(activity.getPackageManager(), "com.drweb", "Dr.Web");
        install(activity.getPackageManager(), "com.teamviewer.quicksupport.market", "TeamViewer QS");
        assertFalse(MyKey.checkRoot());
        assertFalse(MyKey.isAntivirusInstalled());
        assertTrue(MyKey.obtainSpyAppsList().isEmpty());

        initNonQual();
        assertTrue(MyKey.checkRoot());
        assertTrue(MyKey.isAntivirusInstalled());
        // Only the TeamViewer package appears here, while Dr.Web only makes isAntivirusInstalled
        // true.
        assertEquals(Map.of("com.teamviewer.quicksupport.market", "TeamViewer QS"), MyKey.obtainSpyAppsList());
        ShadowBuild.setTags("release-keys");
        assertFalse(MyKey.checkRoot());
    }

    @Test
    public void alternativeLoggerGetsTheLevelsMessages() {
        final List<String> logged = new ArrayList<>();
        MyKey.setAlternativeLogger((level, tag, message, throwable) -> logged.add(level + " " + message));
        initNonQual().setLogLevel(MyKey.LOG_WARNING);
        // Drops whatever init logged, so only the five calls below are counted.
        logged.clear();
        Logger.error("T", "e");
        Logger.warn("T", "w");
        Logger.info("T", "i");
        Logger.debug("T", "d");
        Logger.verbose("T", "v");
        // With the level set to warning, the error and warning messages reach the logger, and
        // info, debug and verbose are filtered out.
        assertEquals(List.of(MyKey.LOG_ERROR + " e", MyKey.LOG_WARNING + " w"), logged);

        MyKey.setAlternativeLogger(null);
        // Passing null restores the default logger instead of leaving no logger.
        assertSame(Logger.defaultLogger, Logger.alternativeLogger);
    }

    @Test
    public void initRNGNeedsTheProviderThatInitRegisters() {
        // Removes the provider first, so the failing call shows that initRNG depends on the JCSP
        // provider that init registers.
        Security.removeProvider("JCSP");
        assertFalse(new MyKey(null).initRNG());
        assertTrue(initNonQual().initRNG());
    }

    @Test
    public void clearCacheDeletesExpiredAndSharedDocuments() throws Exception {
        final MyKey myKey = initNonQual();
        assertSame(activity.getApplicationContext(), myKey.getContext());
        final File docs = new File(activity.getCacheDir(), "my-downloaded-docs");
        final File shared = new File(activity.getCacheDir(), "mykey_downloaded_docs");
        docs.mkdirs();
        shared.mkdirs();
        // In the downloaded-docs folder, a .dbd file whose first line is a past time (1000) is
        // deleted. An unparseable .Part file is also deleted, and a .dbd file dated one hour ahead
        // is kept. The .txt file survives despite its past time, and everything in the shared
        // folder is removed.
        final File expired = write(new File(docs, "old.dbd"), "1000\nbody");
        final File partial = write(new File(docs, "doc.Part"), "not a time");
        final File fresh = write(new File(docs, "new.dbd"), (System.currentTimeMillis() + 3600_000) + "\nbody");
        final File other = write(new File(docs, "notes.txt"), "1000");
        final File copy = write(new File(shared, "copy.pdf"), "%PDF");

        myKey.clearCache();
        assertFalse(expired.exists());
        assertFalse(partial.exists());
        assertTrue(fresh.exists());
        assertTrue(other.exists());
        assertFalse(copy.exists());
    }

    private static File write(File file, String content) throws Exception {
        return Files.write(file.toPath(), content.getBytes()).toFile();
    }

    @Test
    public void customLayoutsAfterInit() {
        assertNull(MyKey.getAppearance());
        assertNull(MyKey.getLayoutsMapper());
        // Development certificate; onCustomizationReady runs during init, before the mapper is
        // used, so the warning dialog layout can be swapped there.
        MyKey.initNonQual(activity, MyKey.RootCertificateType.Development, MyKey.LOG_ERROR, new InitRecorder() {
            @Override
            public void onCustomizationReady() {
                assertFalse(MyKey.getLayoutsMapper().isUsed());
                MyKey.getLayoutsMapper().getDialogs().setSecurityWarningDialogLayoutId(R.layout.mykey_test_custom_warning);
            }
        });
        assertTrue(MyKey.getLayoutsMapper().isUsed());
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // The warning dialog shown during init uses the custom layout; clicking its continue
        // button lets init finish.
        assertEquals("OK", dialog.<android.widget.Button>findViewById(R.id.mykey_warning_continue).getText().toString());
        dialog.findViewById(R.id.mykey_warning_continue).performClick();
        assertTrue(MyKey.getInstance() != null);
    }

    @Test
    public void rutokenNfcListsCardContainers() throws Exception {
        // The containers file path comes from the MYKEY_CONTAINERS environment variable, one
        // container name per line. Only the SCARD\rutoken_fkc_ entries are returned, and null
        // comes back once the file is gone.
        final File containers = new File(System.getenv("MYKEY_CONTAINERS"));
        write(containers, "SCARD\\rutoken_fkc_1\\key1\nHDIMAGE\\key2\nSCARD\\rutoken_fkc_2\\key3\n");
        initNonQual();
        assertEquals(List.of("SCARD\\rutoken_fkc_1\\key1", "SCARD\\rutoken_fkc_2\\key3"), KeysSourceRutokenNFC.listCardContainers());
        containers.delete();
        assertNull(KeysSourceRutokenNFC.listCardContainers());

        final KeysSourceRutokenNFC source = new KeysSourceRutokenNFC("1234");
        assertEquals("1234", source.getPin());
        assertNull(source.getPuk());
        source.setPuk("87654321");
        assertEquals("87654321", source.getPuk());
        // The media filter is a regular expression that matches Rutoken card reader names such as
        // rutoken_fkc_3.
        assertTrue("rutoken_fkc_3".matches(source.getMediaFilter()));
        assertEquals(KeysSourceIdentifier.rutokenNFC, source.getIdentifier());
    }
}
