/*
 * Builds and holds the SDK's process-wide core: initialize creates one core bound to the
 * application context, stores it in MyKey.instance and loads a root certificate from raw
 * resources. It then starts the TLS network provider asynchronously, and only when that provider
 * reports success does setup go on to native libraries, background time sync, default appearance,
 * lifecycle registration and device security checks. Setup ends either in a security warning
 * dialog or in applyTlsSettings, which marks the instance ready and calls success. Failures after
 * the core is created clear MyKey.instance and report an Error, except a failed native log-level
 * call, which is only logged. Device security state and the "don't ask again" flags live in one
 * private SharedPreferences file that saveDeviceState, showSecurityWarnings and saveDoNotAskFlags
 * all read or write.
 */
package ru.zaltevio.mykey.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

import ru.ZalteVio.JCP.tools.pref_store.AndroidPrefStore;
import ru.ZalteVio.ssl.util.TLSSettings;
import ru.zaltevio.mykey.sdk.v1.core.NativeLibraryWrapper;
import ru.zaltevio.mykey.sdk.v1.utils.Error;
import ru.zaltevio.mykey.sdk.v1.utils.ErrorHandler;

final class _MyKeyCore extends BaseCore implements LifecycleObserver {
    /**
     * Holds the context that initialize passes in, which is the application context, so the core
     * does not keep an Activity alive.
     */
    final Context appContext;
    _DeviceInfo deviceInfo;
    _StorageManager storageManager;
    TokenManager tokenManager;
    TotpClock clock;
    SecurityWarningDialog securityWarningDialog;
    /**
     * Static, so it is shared by every core instance; destroy puts it back to 15000 ms (15 s).
     */
    static int timeoutMillis = 15000;
    /**
     * Null until the first getDeviceFingerprint call, which computes it and caches it for the life
     * of this core.
     */
    private String deviceFingerprint;
    /**
     * Starts empty and is only replaced by saveDeviceState, so in non-qualified mode it stays
     * empty; only its key set is persisted and compared.
     */
    private HashMap<String, String> spyApps = new HashMap<>();
    /**
     * Both stay false unless saveDeviceState runs, which happens only in qualified mode.
     */
    private boolean deviceRooted, antivirusInstalled;
    private Appearance appearance;
    private final LayoutMapper layoutMapper;
    private String rootCertificateContent;
    /**
     * Set only when loadRootCertificate succeeds, true only for the Development certificate type;
     * it forces the warning dialog and relaxes TLS checks in applyTlsSettings.
     */
    private boolean developerMode;
    __tls_GostNetworkProvider gostNetworkProvider;


    /**
     * Preconditions are a non-null context and no existing instance; the callback gets
     * onCustomizationReady first, then exactly one of success or error, and success may arrive
     * later from the warning dialog.
     */
    static void initialize(
            boolean nonQualifiedMode,
            final Context context,
            MyKey.RootCertificateType rootCertificateType,
            final int logLevel,
            final InitializationCallback callback) {

        Logger.setLogLevel(logLevel);
        Logger.info(
                "MyKeyCore",
                "Initialization started in " + (nonQualifiedMode ? "non-qualified" : "qualified") + " mode"
        );
        Logger.info("MyKeyCore", "SDK version: " + MyKey.getVersion());
        Logger.info("MyKeyCore", "Android SDK Version: " + Build.VERSION.SDK_INT);
        Logger.info("MyKeyCore", "Device name: " + Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL);

        try {
            if (context == null) {
                // The context is null here, so this Error is built from a code alone, without a
                // context.
                callback.error(new Error(24));
                return;
            }

            if (MyKey.getInstance() != null) {
                // A second initialize is rejected and the existing instance is left untouched.
                callback.error(new Error(context, 28));
                return;
            }

            // The core always keeps the application context; the original context is used only as
            // the dialog parent, and only when it is an Activity.
            final boolean isActivityContext = context instanceof Activity;
            final Context applicationContext = isActivityContext ? context.getApplicationContext() : context;

            // Resets the static timeout and ForegroundTracker before the new instance is created.
            _MyKeyCore.destroy();
            MyKey.instance = new MyKey(new _MyKeyCore(applicationContext));
            // Stays false until applyTlsSettings runs with a non-null callback.
            MyKey.instance.ready = false;

            MyKey.instance.core.securityWarningDialog = new SecurityWarningDialog(applicationContext);
            MyKey.instance.core.deviceInfo = new _DeviceInfo(applicationContext);
            MyKey.instance.core.storageManager = new _StorageManager(applicationContext);
            MyKey.instance.core.tokenManager = new TokenManager(applicationContext);
            MyKey.instance.core.clock = new TotpClock(applicationContext);
            MyKey.instance.core.securityWarningDialog = new SecurityWarningDialog(applicationContext);

            Logger.info("MyKeyCore", "Extracting root certificates from raw resources");
            // Failure drops the instance that was just created, so a later initialize call is not
            // rejected as a duplicate.
            if (!MyKey.instance.core.loadRootCertificate(rootCertificateType)) {
                MyKey.instance = null;
                callback.error(new Error(context, 22));
                return;
            }

            Logger.info("MyKeyCore", "Initializing CSP providers");
            MyKey.instance.core.gostNetworkProvider = new __tls_GostNetworkProvider();
            // Everything after this point runs inside the provider callback, so initialize can
            // return before success or error is delivered.
            MyKey.instance.core.gostNetworkProvider.init(applicationContext, new __tls_GostNetworkProvider.TlsGostNetworkProviderCallback() {
                @Override
                public void success() {
                    Logger.info("MyKeyCore", "Initializing CSP providers ok");
                    try {
                        if (!NativeLibraryWrapper.loadLibraries()) {
                            Logger.error("MyKeyCore", "Failed to load native libraries");
                            MyKey.instance = null;
                            callback.error(new Error(context, 39));
                            return;
                        }

                        try {
                            // A missing native log-level symbol is tolerated; initialization
                            // continues.
                            NativeLibraryWrapper.setLogLevel(logLevel);
                        } catch (UnsatisfiedLinkError ule) {
                            Logger.info("MyKeyCore", "Failed to set log level for native code", ule);
                        }

                        // Time sync runs on its own and its result is only logged; it never blocks
                        // or fails initialization.
                        new TimeSyncManager(MyKey.instance.core.clock).start(new TimeSyncManager.TimeSyncListener() {
                            @Override
                            public void onStarted() {
                                Logger.debug("MyKeyCore", "Time synchronization manager started");
                            }

                            @Override
                            public void onResult(TimeSyncManager.TimeSyncResult result) {
                                Logger.debug("MyKeyCore", "Time synchronization manager got result " + result);
                                // The result may arrive after a failed setup has cleared the
                                // instance, so the whole chain is checked before the clock is
                                // read.
                                if ((MyKey.instance != null && MyKey.instance.core != null) && MyKey.instance.core.clock != null) {
                                    switch (result) {
                                        case TIME_ALREADY_CORRECT:
                                            Logger.debug("MyKeyCore", "Time is correct" + MyKey.instance.core.clock.now() + ", " + System.currentTimeMillis());
                                            break;
                                        case TIME_CORRECTED:
                                            Logger.info("MyKeyCore", "Time corrected from " + System.currentTimeMillis() + " to " + MyKey.instance.core.clock.now());
                                            break;
                                        case ERROR_CONNECTIVITY_ISSUE:
                                            Logger.warn("MyKeyCore", "Time is not corrected due to connectivity issue, current values: " + MyKey.instance.core.clock.now() + ", " + System.currentTimeMillis());
                                            break;
                                        case CANCELLED_BY_USER:
                                            Logger.debug("MyKeyCore", "Time correction has been cancelled by user");
                                            break;
                                        default:
                                            Logger.warn("MyKeyCore", "Unknown time correction result " + result);
                                    }
                                } else {
                                    Logger.error("MyKeyCore", "Lost TOTPClock instance");
                                }
                            }
                        });

                        RtPcscBridgeWrapper.initRtpcscbridge(context);

                        Logger.debug("MyKeyCore", "Initializing default appearance");
                        MyKey.instance.core.appearance = Appearance.createDefault(applicationContext);

                        // Called right after the default appearance exists and before any security
                        // dialog can be shown.
                        callback.onCustomizationReady();

                        Logger.debug("MyKeyCore", "Registering app lifecycle observer");
                        // Lets startApp and stopApp feed ForegroundTracker with foreground and
                        // background times.
                        ProcessLifecycleOwner.get().getLifecycle().addObserver(MyKey.instance.core);

                        // Skipped in non-qualified mode, so the device-state fields keep their
                        // defaults and the stored flags are not touched.
                        if (!nonQualifiedMode) {
                            Logger.debug("MyKeyCore", "Checking for root access, antivirus and apps from black list");
                            MyKey.instance.core.saveDeviceState(applicationContext);
                        }

                        Logger.debug("MyKeyCore", "Checking if security warnings will be shown");
                        // Final step: either opens the warning dialog, which keeps the callback,
                        // or calls applyTlsSettings, which calls success.
                        MyKey.instance.core.showSecurityWarnings(
                                isActivityContext ? (Activity) context : null,
                                nonQualifiedMode,
                                callback
                        );
                    } catch (Exception e) {
                        Logger.error("MyKeyCore", "Caught exception while initializing MyKey SDK: ", e);
                        // The core is cleared before the instance so that nothing keeps a
                        // half-built core.
                        MyKey.instance.core = null;
                        MyKey.instance = null;
                        callback.error(new Error(context, 53));
                    }
                }

                @Override
                public void error(Error error) {
                    // Builds the message from a localized string plus the provider's own error
                    // details, read before the instance is cleared.
                    final String finalMessage = context.getString(R.string.mykey_internal_error_initializing_csp) +
                            ":\n" + MyKey.instance.core.gostNetworkProvider.getErrorDetails();
                    MyKey.instance = null;
                    callback.error(new Error(25, finalMessage));
                }
            });

        } catch (Exception e) {
            Logger.error("MyKeyCore", "Caught exception while initializing MyKey SDK: ", e);
            MyKey.instance = null;
            callback.error(new Error(context, 53));
        }
    }

    /**
     * Only the layout mapper is created here; initialize assigns the other collaborators after
     * construction.
     */
    _MyKeyCore(final Context appContext) {
        this.appContext = appContext;
        this.layoutMapper = new LayoutMapper();
    }

    private boolean loadRootCertificate(MyKey.RootCertificateType rootCertificateType) {
        // Cleared first so that a failed load never leaves older certificate content behind.
        rootCertificateContent = null;
        if (rootCertificateType == null) {
            return false;
        }
        // The resource is looked up by name at run time, so the raw file must be bundled under the
        // name the type reports; an id of 0 means it is not present.
        int resource = appContext.getResources().getIdentifier(
                rootCertificateType.getRawResourceName(),
                "raw",
                appContext.getPackageName()
        );
        if (resource == 0) {
            Logger.warn("MyKeyCore", "No resource ID extracted for root certificate of type " + rootCertificateType);
            return false;
        }
        try (InputStream inputStream = appContext.getResources().openRawResource(resource)) {
            // The buffer is sized by available() and filled with a single read; the bytes are
            // decoded with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            rootCertificateContent = new String(buffer);
            developerMode = rootCertificateType == MyKey.RootCertificateType.Development;
            return true;
        } catch (Exception e) {
            Logger.error(
                    "MyKeyCore",
                    "Cannot read content of raw resource for certificate of type " + rootCertificateType,
                    e
            );
            return false;
        }
    }

    /**
     * Runs the three device checks and compares each result with the stored one; any change resets
     * that warning's "don't ask again" flag so the warning comes back. Example: stored is_rooted
     * false, now rooted true, so root_do_not_ask becomes false.
     */
    private void saveDeviceState(Context context) {
        deviceRooted = DeviceSecurityChecker.isRooted(context);
        spyApps = DeviceSecurityChecker.findSpyApps(context);
        antivirusInstalled = DeviceSecurityChecker.isAntivirusInstalled(context);

        // Save root, antivirus and black list apps state to shared preferences
        SharedPreferences preferences = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Get previous state for the root, antivirus and black list apps
        boolean lastRootStateLoaded = preferences.getBoolean("is_rooted", deviceRooted);
        boolean lastAntivirusStateLoaded = preferences.getBoolean("antivirus_is_installed", antivirusInstalled);
        Set<String> lastBlacklistAppsLoaded = preferences.getStringSet("spy_apps", spyApps.keySet());

        // If state changed, set corresponding value of "Don't ask again" flag to false
        if (lastRootStateLoaded != deviceRooted) {
            editor.putBoolean("root_do_not_ask", false);
        }

        if (lastAntivirusStateLoaded != antivirusInstalled) {
            editor.putBoolean("antivirus_do_not_ask", false);
        }

        // Compares app keys only; stored {a} against current {a, b} differs and resets the flag.
        if (!lastBlacklistAppsLoaded.equals(spyApps.keySet())) {
            editor.putBoolean("spy_apps_do_not_ask", false);
        }

        editor.putBoolean("is_rooted", deviceRooted);
        editor.putBoolean("antivirus_is_installed", antivirusInstalled);
        editor.putStringSet("spy_apps", spyApps.keySet());
        // The in-memory preferences update at once, so showSecurityWarnings sees these values even
        // before the disk write ends.
        editor.apply();
    }

    /**
     * A warning is due only in qualified mode, when its condition holds and its "don't ask again"
     * flag is not set. developerMode alone opens the dialog, even in non-qualified mode. Example:
     * qualified mode, rooted device, no stored flag, so the dialog opens with the root warning.
     */
    private void showSecurityWarnings(
            Activity parentActivity,
            boolean nonQualifiedMode,
            InitializationCallback callback) {

        final SharedPreferences sp = appContext.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);

        final boolean rootWarningMustBeShown =
                !nonQualifiedMode && deviceRooted
                        && !sp.getBoolean("root_do_not_ask", false);

        final boolean antivirusWarningMustBeShown =
                !nonQualifiedMode && !antivirusInstalled
                        && !sp.getBoolean("antivirus_do_not_ask", false);

        final boolean blackListAppsWarningMustBeShown =
                !nonQualifiedMode && spyApps.size() > 0
                        && !sp.getBoolean("spy_apps_do_not_ask", false);

        if (developerMode || rootWarningMustBeShown
                || antivirusWarningMustBeShown
                || blackListAppsWarningMustBeShown) {

            // On the dialog path applyTlsSettings is not called here; the saved callback is what
            // the dialog later completes.
            securityWarningDialog.saveCallback(callback);
            securityWarningDialog.show(
                    parentActivity,
                    developerMode,
                    rootWarningMustBeShown,
                    antivirusWarningMustBeShown,
                    blackListAppsWarningMustBeShown
            );
            return;
        }
        applyTlsSettings(callback);
    }

    /**
     * Hex-encodes a SHA-1 hash ("SHA" is the standard JCA alias) of the first signing certificate.
     * On API 28 and later signers come from signingInfo, before that from the signatures array.
     * Returns an empty string when there are no signers or when any step throws.
     */
    private String getSignatureFingerprint() {
        final StringBuilder result = new StringBuilder();
        try {
            final PackageManager packageManager = appContext.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(
                    appContext.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                            PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES
            );

            final Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;

            // Only the first signer is hashed
            if (signatures.length > 0) {
                final MessageDigest msgDigest = MessageDigest.getInstance("SHA");
                msgDigest.update(signatures[0].toByteArray());
                result.append(HexEncoder.toHex(msgDigest.digest()));
            }

        } catch (Exception e) {
            Logger.error("MyKeyCore", "Cannot generate device fingerprint", e);
        }
        return result.toString();
    }

    /**
     * Resets static state only; it does not clear MyKey.instance.
     */
    static void destroy() {
        timeoutMillis = 15000;
        ForegroundTracker.reset();
    }

    HashMap<String, String> getSpyApps() {
        // Returns the live map, not a copy.
        return spyApps;
    }

    /**
     * Developer mode turns off default revocation checking and allows disabled TLS validation;
     * otherwise both are enforced. With a null callback the settings are still applied, but ready
     * is not set and nothing is notified.
     */
    void applyTlsSettings(InitializationCallback callback) {
        AndroidPrefStore prefs = new AndroidPrefStore(appContext);
        if (developerMode) {
            Logger.warn("MyKeyCore", "Developer mode is ON");
            prefs.putBoolean("Enable_revocation_default", false);
        } else {
            Logger.info("MyKeyCore", "Developer mode is OFF");
            prefs.putBoolean("Enable_revocation_default", true);
        }
        TLSSettings.setTlsProhibitDisabledValidation(!developerMode);

        if (callback != null) {
            MyKey.instance.ready = true;
            callback.success();
        }
    }

    void saveDoNotAskFlags(boolean[] flags) {
        // Needs at least four entries; indexes 1, 2 and 3 map to the root, antivirus and spy-app
        // flags.
        if (flags == null || flags.length < 4) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).edit();
        // Only writes true; a false entry leaves the stored flag as it is, since resetting happens
        // in saveDeviceState.
        if (flags[1]) {
            editor.putBoolean("root_do_not_ask", true);
        }
        if (flags[2]) {
            editor.putBoolean("antivirus_do_not_ask", true);
        }
        if (flags[3]) {
            editor.putBoolean("spy_apps_do_not_ask", true);
        }
        editor.apply();
    }

    Appearance getAppearance() {
        return appearance;
    }

    LayoutMapper getLayoutMapper() {
        return layoutMapper;
    }

    String getRootCertificateContent() {
        return rootCertificateContent;
    }

    TotpClock getClock() {
        return clock;
    }

    /**
     * Hashes the signature fingerprint joined with ANDROID_ID and hex-encodes the digest; the
     * result is computed once and then cached.
     */
    String getDeviceFingerprint() {
        if (deviceFingerprint == null) {
            deviceFingerprint = HexEncoder.toHex(
                    DigestUtil.digest(this.getSignatureFingerprint() +
                            Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID))
            );
            Logger.info("MyKeyCore", "Newly generated device fingerprint: " + deviceFingerprint);
        }
        Logger.debug("MyKeyCore", "Device fingerprint: " + deviceFingerprint);
        return deviceFingerprint;
    }

    long getTime() {
        long result;
        // Falls back to the device clock when no TotpClock exists; otherwise uses the SDK's
        // corrected time.
        if (clock == null) {
            result = System.currentTimeMillis();
            Logger.info("MyKeyCore", "Time by device: " + result);
        } else {
            result = clock.now();
            Logger.info("MyKeyCore", "Time by SDK: " + result);
        }
        return result;
    }

    /**
     * Reports wall-clock foreground entry to ForegroundTracker; it is called only once the core is
     * registered during initialize.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void startApp() {
        Logger.info("MyKeyCore", "In FG");
        ForegroundTracker.onForeground(System.currentTimeMillis());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stopApp() {
        Logger.info("MyKeyCore", "In BG");
        ForegroundTracker.onBackground(System.currentTimeMillis());
    }

    /**
     * Startup callback: onCustomizationReady comes first, then success or error.
     */
    protected interface InitializationCallback extends ErrorHandler {
        void success();

        @Override
        void error(@NonNull Error error);

        void onCustomizationReady();
    }
}
