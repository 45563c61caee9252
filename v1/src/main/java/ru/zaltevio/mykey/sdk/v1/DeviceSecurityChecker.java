package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.HashMap;

/**
 * Checks of the device that the security warnings rest on.
 */
final class DeviceSecurityChecker {
    private static final String[] SU_FOLDERS = {
            "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"
    };

    private DeviceSecurityChecker() {
    }

    /**
     * Rooted when an su binary lies in one of the usual system folders, or the build is signed
     * with test keys.
     */
    static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (final String folder : SU_FOLDERS) {
            if (new File(folder, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    static boolean isAntivirusInstalled(Context context) {
        return !findInstalled(context, R.array.mykey_antivirus_packages).isEmpty();
    }

    /**
     * Installed packages of the spy apps list, each to its app label.
     */
    static HashMap<String, String> findSpyApps(Context context) {
        return findInstalled(context, R.array.mykey_spy_apps);
    }

    static HashMap<String, String> obtainSpyAppsList(Context context) {
        return findSpyApps(context);
    }

    private static HashMap<String, String> findInstalled(Context context, int packagesArrayId) {
        final PackageManager packageManager = context.getPackageManager();
        final HashMap<String, String> installed = new HashMap<>();
        for (final String packageName : context.getResources().getStringArray(packagesArrayId)) {
            try {
                final ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                installed.put(packageName, packageManager.getApplicationLabel(info).toString());
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // Not on this device
            }
        }
        return installed;
    }
}
