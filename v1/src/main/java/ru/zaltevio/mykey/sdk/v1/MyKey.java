/*
 * Static entry point of the SDK. init and initNonQual start core setup through
 * _MyKeyCore.initialize and relay its outcome to the app's InitCallback. A shared static instance
 * holds the core. getInstance exposes that instance only when it is ready, and the static
 * device-security checks return neutral results without one. analyzeQR turns a scanned JSON string
 * into a typed QR object, and activate runs a PassManager activation for a Kinit code. Instance
 * methods tune timeouts and logging, generate a trial key pair, query API versions and clear
 * downloaded-document caches.
 */
package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import ru.ZalteVio.JCP.spec.NameAlgIdSpec;
import ru.ZalteVio.JCSP.params.PasswordParamsSpec;
import ru.zaltevio.mykey.sdk.v1.core.NativeLibraryWrapper;
import ru.zaltevio.mykey.sdk.v1.utils.APIVersionsCallback;
import ru.zaltevio.mykey.sdk.v1.utils.AlternativeLogger;
import ru.zaltevio.mykey.sdk.v1.utils.InitCallback;
import ru.zaltevio.mykey.sdk.v1.utils.QRCodeCallback;

public final class MyKey extends BaseCore {

    /**
     * Shared singleton. destroy sets it to null, and getInstance hides it while ready is false.
     */
    static MyKey instance;

    /**
     * Each level adds one more low bit to the one before: 0, 1, 3, 7, 15, 31 are binary 0, 1, 11,
     * 111, 1111 and 11111.
     */
    public static final int NO_LOGGING = 0;
    public static final int LOG_ERROR = 1;
    public static final int LOG_WARNING = 3;
    public static final int LOG_INFO = 7;
    public static final int LOG_DEBUG = 15;
    public static final int LOG_VERBOSE = 31;
    _MyKeyCore core;
    /**
     * False until set otherwise. While an instance exists with ready false, getInstance returns
     * null and a new init is ignored.
     */
    boolean ready = false;

    MyKey(_MyKeyCore core) {
        this.core = core;
    }

    public static void init(@NonNull final Context context,
                            @NonNull final RootCertificateType certType,
                            final int logLevel,
                            @Nullable final InitCallback callback) {
        // Setup starts only when no instance exists or the current one is ready. If an instance
        // exists but is not ready, the call returns at once and the callback is never invoked.
        if (instance == null || instance.ready) {
            // The first argument is false here and true in initNonQual; otherwise the two methods
            // match.
            _MyKeyCore.initialize(false,
                    context,
                    certType,
                    logLevel,
                    new _MyKeyCore.InitializationCallback() {
                        @Override
                        public void success() {
                            if (callback != null) {
                                // Passes the static instance as it stands when success fires, not
                                // a value captured at the init call.
                                callback.success(instance);
                            }
                        }

                        @Override
                        public void error(ru.zaltevio.mykey.sdk.v1.utils.Error error) {
                            // The core is destroyed before callback.error runs, so the app is told
                            // of the error only after teardown.
                            _MyKeyCore.destroy();
                            if (callback != null) {
                                callback.error(error);
                            }
                        }

                        @Override
                        public void onCustomizationReady() {
                            if (callback != null) {
                                callback.onCustomizationReady();
                            }

                        }
                    });
        }
    }

    /**
     * Same flow as init, except that _MyKeyCore.initialize receives true as its first argument.
     */
    public static void initNonQual(@NonNull final Context context,
                                   @NonNull final RootCertificateType certType,
                                   final int logLevel,
                                   @Nullable final InitCallback callback) {
        if (instance == null || instance.ready) {
            _MyKeyCore.initialize(true,
                    context,
                    certType,
                    logLevel,
                    new _MyKeyCore.InitializationCallback() {
                        @Override
                        public void success() {
                            if (callback != null) {
                                callback.success(instance);
                            }
                        }

                        @Override
                        public void error(ru.zaltevio.mykey.sdk.v1.utils.Error error) {
                            _MyKeyCore.destroy();
                            if (callback != null) {
                                callback.error(error);
                            }
                        }

                        @Override
                        public void onCustomizationReady() {
                            if (callback != null) {
                                callback.onCustomizationReady();
                            }
                        }
                    });
        }
    }

    /**
     * Core teardown comes first, then the static reference is cleared. After this, getInstance,
     * getAppearance and getLayoutsMapper all return null.
     */
    public static void destroy() {
        Logger.verbose("MyKey", "destroy");
        _MyKeyCore.destroy();
        instance = null;
        Logger.debug("MyKey", "destroyed");
    }

    /**
     * A false result means either the device was not found rooted or no instance exists. Only the
     * logged error tells the two apart.
     */
    public static boolean checkRoot() {
        if (MyKey.getInstance() == null) {
            Logger.error("MyKey", "MyKey not initialize");
            return false;
        }
        return DeviceSecurityChecker.isRooted(MyKey.getInstance().getContext());
    }

    public static boolean isAntivirusInstalled() {
        if (MyKey.getInstance() == null) {
            Logger.error("MyKey", "MyKey not initialize");
            return false;
        }
        return DeviceSecurityChecker.isAntivirusInstalled(MyKey.getInstance().getContext());
    }

    @NonNull
    public static HashMap<String, String> obtainSpyAppsList() {
        if (MyKey.getInstance() == null) {
            Logger.error("MyKey", "MyKey not initialize");
            return new HashMap<>();
        }
        return DeviceSecurityChecker.obtainSpyAppsList(MyKey.getInstance().getContext());
    }

    @Nullable
    public static MyKey getInstance() {
        // Three cases. With no instance it returns null. With an instance whose ready flag is true
        // it returns that instance. With an instance whose ready flag is false it also returns
        // null.
        return instance == null || instance.ready ? instance : null;
    }

    @NonNull
    public static String getVersion() {
        return "1.0.0.57-nfc";
    }

    @Nullable
    public static Appearance getAppearance() {
        // Reads the field directly rather than through getInstance, so it returns the core's value
        // even while the instance is not yet ready.
        return instance != null ? instance.core.getAppearance() : null;
    }

    @Nullable
    public static LayoutMapper getLayoutsMapper() {
        return instance != null ? instance.core.getLayoutMapper() : null;
    }

    public static void setAlternativeLogger(@Nullable AlternativeLogger alternativeLogger) {
        // Passing null restores Logger.defaultLogger instead of turning logging off.
        if (alternativeLogger == null) {
            alternativeLogger = Logger.defaultLogger;
        }
        Logger.alternativeLogger = alternativeLogger;
    }

    @Nullable
    public static QRCode analyzeQR(@NonNull final String qrValue) {
        JSONObject jQR;
        QRCode returnQR = null;
        String qrType;
        try {
            jQR = new JSONObject(qrValue);
            // A missing type key returns null without a log entry. A present key for which
            // getString yields null is logged as an error.
            if (!jQR.has("type")) {
                return null;
            }
            qrType = JsonUtils.getString(jQR, "type");
            if (qrType == null) {
                Logger.error("MyKey", "Type of QR-code is not specified");
                return null;
            }

            if (qrType.equalsIgnoreCase("verification")) {
                returnQR = new QRCodeVerification(qrValue);
            } else if (qrType.equalsIgnoreCase("newDev")) {
                returnQR = new QRCodeNewDevice(qrValue);
            } else if (qrType.equalsIgnoreCase("Kinit")) {
                returnQR = new QRCodeKinit(qrValue);
            }
        } catch (Exception e) {
            // returnQR is assigned only after a constructor returns. If a QR constructor throws,
            // it is still null here, and the method returns null.
            Logger.error("MyKey", "Cannot parse QR code", e);
            return returnQR;
        }

        return returnQR;
    }

    /**
     * The checks run in order. A code already in the activated state succeeds at once with the
     * same object, without contacting the service. Otherwise an incorrect code gives Error(18),
     * and an empty code string gives Error(2). Only then is a PassManager built with a fresh
     * random UUID string.
     */
    public static void activate(@NonNull final QRCodeKinit kInit, @NonNull final String code, @Nullable final QRCodeCallback callback) {
        if (kInit.state == QRCodeKinit.QRContentState.activated) {
            BaseCore.finishWithSuccess(callback, kInit);
        } else if (!kInit.isCorrect()) {
            BaseCore.finishWithError(callback, new ru.zaltevio.mykey.sdk.v1.utils.Error(18));
        } else if (code.isEmpty()) {
            BaseCore.finishWithError(callback, new ru.zaltevio.mykey.sdk.v1.utils.Error(2));
        } else {
            final PassManager passManager = PassManager.create(kInit.serviceUrl, UUID.randomUUID().toString(), true);
            final ru.zaltevio.mykey.sdk.v1.utils.Error error = passManager.activate(kInit.state.data, code, kInit.getKid());
            if (error.getType() != 0) {
                // Error type 5 is reported as 10. Every other non-zero type passes through
                // unchanged, for example 7 stays 7.
                final int errType = error.getType() == 5 ? 10 : error.getType();
                BaseCore.finishWithError(callback, new ru.zaltevio.mykey.sdk.v1.utils.Error(errType));
                return;
            }
            // activated is a single enum constant shared by every QRCodeKinit in that state. A
            // later successful activation replaces this PassManager for all of them.
            QRCodeKinit.QRContentState.activated.passManager = passManager;
            // Success returns a new QRCodeKinit that copies the fields of kInit with the state set
            // to activated; kInit itself is not modified here.
            BaseCore.finishWithSuccess(callback, new QRCodeKinit(
                    kInit.qrValue,
                    kInit.kid,
                    kInit.title,
                    kInit.description,
                    QRCodeKinit.QRContentState.activated,
                    kInit.serviceUrl
            ));
        }
    }

    @Nullable
    public Context getContext() {
        return core.appContext;
    }

    public void setHandlesBackgroundTimeout(final int timeout) {
        // Zero or negative values are ignored and the previous timeout stays. The field is static,
        // so the value applies to all instances.
        if (timeout > 0) _MyKeyCore.timeoutMillis = timeout;
    }

    /**
     * Устанавливает уровень логирования SDK и нативной библиотеки.
     * Допустимые значения: NO_LOGGING, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_DEBUG, LOG_VERBOSE.
     *
     * @param logLevel уровень логирования
     */
    public void setLogLevel(final int logLevel) {
        // The Java-side level is set first, so it still takes effect if the native call below
        // fails.
        Logger.setLogLevel(logLevel);
        try {
            NativeLibraryWrapper.setLogLevel(logLevel);
        } catch (UnsatisfiedLinkError ule) {
            Logger.debug("MyKey", "Failed to set log level for native code", ule);
        }
    }

    public void setRequestsTimeoutInterval(final int interval) {
        // Unlike setHandlesBackgroundTimeout, a non-positive value is not ignored: it resets the
        // timeout to 15 * 1000 = 15000.
        if (interval <= 0) {
            Logger.error("MyKey", "Interval must positive (received " + interval + ")");
            TokenManager.requestsTimeout = 15 * 1000;
        } else {
            TokenManager.requestsTimeout = interval;
        }
    }

    /**
     * Инициализирует ДСЧ ZalteVio CSP генерацией пробной ключевой пары.
     *
     * @return true при успешной инициализации, false при ошибке.
     */
    public boolean initRNG() {
        try {
            // Generates a throwaway GOST 2012 256-bit key pair through the JCSP provider and
            // discards it. Any Throwable, including a missing provider or algorithm, makes the
            // method return false.
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance("GOST3410_2012_256", "JCSP");
            kpg.initialize(new NameAlgIdSpec("AlgIdSpec"));
            kpg.initialize(new PasswordParamsSpec("unguessable password".toCharArray()));
            kpg.generateKeyPair();
            return true;
        } catch (Throwable t) {
            Logger.error("MyKey", "Initializing ZalteVio CSP RNG failed", t);
        }
        return false;
    }

    public void getAvailableAPIVersions(@NonNull final String serviceUrl, @NonNull final Endpoint endpoint, @Nullable final APIVersionsCallback callback) {
        // Delegates to the core's token manager, which receives the callback unchanged.
        core.tokenManager.getAvailableAPIVersions(serviceUrl, endpoint, callback);
    }

    public enum Endpoint {
        certificates, data, devices, history, operations, policy
    }

    public enum RootCertificateType {
        /**
         * Each constant carries the raw resource name returned by getRawResourceName, for example
         * Production gives "production_root_cert".
         */
        Development("development_root_cert"), Production("production_root_cert");

        private final String rawResourceName;

        RootCertificateType(String rawResourceName) {
            this.rawResourceName = rawResourceName;
        }

        public String getRawResourceName() {
            return rawResourceName;
        }
    }

    /**
     * Clears two folders under the app cache directory. In my-downloaded-docs only .dbd and .Part
     * files are considered. Each is deleted when its cached expiry is null or not later than
     * core.clock.now(): with expiry 1000 and now 1000 the file is deleted, while with expiry 1001
     * it stays. Every file in mykey_downloaded_docs is deleted regardless of age. Delete results
     * are logged but not checked.
     */
    public void clearCache() {
        final Context ctx;
        if ((ctx = core.appContext) == null) {
            Logger.error("MyKey", "Context is null, caches are not cleared");
            return;
        }
        File cacheDir;
        if ((cacheDir = new File(ctx.getCacheDir(), "my-downloaded-docs")).exists()) {
            final String[] fileList;
            // An empty or unlistable folder has nothing to clear here; the shared-copies folder
            // below is still cleared.
            if ((fileList = cacheDir.list()) == null || fileList.length == 0) {
                Logger.info("MyKey","No caches to be cleared");
            }
            // A null listing is replaced by an empty array, so the loop runs zero times instead of
            // throwing.
            for (final String fn : fileList != null ? fileList : new String[0]) {
                final File f = new File(cacheDir, fn);
                // Files with any other suffix in this folder are left in place.
                if (fn.endsWith(".dbd") || fn.endsWith(".Part")) {
                    final Long expires = OperationsManagerNonQual.getCachedFileInfo(f).second;
                    if (expires == null || expires <= core.clock.now()) {
                        Logger.info("MyKey", (expires != null ? "Deleted expires " : "Deleted ") + fn + ": " + f.delete());
                    }
                }
            }
        }

        // Copies of original documents shared with other apps
        cacheDir = new File(ctx.getCacheDir(), "mykey_downloaded_docs");
        // Only this second folder is guarded against SecurityException. An exception there is
        // logged and ends the method.
        try {
            if (cacheDir.exists()) {
                final File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (final File f : files) {
                        Logger.info("MyKey", "Deleted original shared " + f.getName() + ": " + f.delete());
                    }
                }
            }
        } catch (SecurityException se) {
            Logger.error("MyKey", "Failed got list of original docs", se);
        }

    }
}
