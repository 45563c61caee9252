/*
 * Shows each raised warning flag either through Logger.warn, when there is no Activity, or as
 * lines of one inflated layout. In that layout each warning's text, and its do-not-ask box where
 * it has one, are shown or hidden together. Both paths end in proceed, which saves a four-entry
 * do-not-ask array through the core before calling applyTlsSettings with the callback that
 * saveCallback stored. With the dialog, proceed runs only on the continue click, so the callback
 * must be saved before then.
 */
package ru.zaltevio.mykey.sdk.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The security warnings at initialization. With an Activity they show in a dialog whose boxes
 * stop a warning from coming back; without one they are logged. Either way initialization goes on
 * through _MyKeyCore.applyTlsSettings.
 */
final class SecurityWarningDialog {
    private final Context context;
    /**
     * Read only when proceed runs, which in the dialog path can come well after show returns.
     */
    private _MyKeyCore.InitializationCallback callback;

    SecurityWarningDialog(Context context) {
        this.context = context;
    }

    void saveCallback(_MyKeyCore.InitializationCallback callback) {
        this.callback = callback;
    }

    void show(Activity activity, final boolean developerMode, boolean root, boolean antivirus, boolean spyApps) {
        // Built before the branch because both the log and the dialog use it; the names of the spy
        // apps are joined with ", ".
        final String spyAppsWarning = context.getString(R.string.mykey_warning_spy_apps,
                TextUtils.join(", ", MyKey.instance.core.getSpyApps().values()));
        if (activity == null) {
            logIf(developerMode, context.getString(R.string.mykey_warning_developer));
            logIf(root, context.getString(R.string.mykey_warning_root));
            logIf(antivirus, context.getString(R.string.mykey_warning_antivirus));
            logIf(spyApps, spyAppsWarning);
            // Entries are developer, root, antivirus and spy apps, in that order. No box can be
            // ticked here, so the last three are always false.
            proceed(new boolean[]{developerMode, false, false, false});
            return;
        }
        final View view = LayoutInflater.from(activity).inflate(
                MyKey.getLayoutsMapper().getDialogs().getSecurityWarningDialogLayoutId(), null);
        // The developer warning has no do-not-ask box, so only its text is toggled.
        showIf(view, developerMode, R.id.mykey_warning_developer);
        showIf(view, root, R.id.mykey_warning_root, R.id.mykey_do_not_ask_root);
        showIf(view, antivirus, R.id.mykey_warning_antivirus, R.id.mykey_do_not_ask_antivirus);
        showIf(view, spyApps, R.id.mykey_warning_spy_apps, R.id.mykey_do_not_ask_spy_apps);
        ((TextView) view.findViewById(R.id.mykey_warning_spy_apps)).setText(spyAppsWarning);

        // Not cancelable, so the continue button is the only way out and proceed always runs once
        // the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
        view.findViewById(R.id.mykey_warning_continue).setOnClickListener(v -> {
            dialog.dismiss();
            // The boxes are read at click time, hidden ones included, in the same order as the
            // logged path's array.
            proceed(new boolean[]{
                    developerMode,
                    ((CheckBox) view.findViewById(R.id.mykey_do_not_ask_root)).isChecked(),
                    ((CheckBox) view.findViewById(R.id.mykey_do_not_ask_antivirus)).isChecked(),
                    ((CheckBox) view.findViewById(R.id.mykey_do_not_ask_spy_apps)).isChecked()
            });
        });
        dialog.show();
    }

    private void proceed(boolean[] doNotAskFlags) {
        MyKey.instance.core.saveDoNotAskFlags(doNotAskFlags);
        MyKey.instance.core.applyTlsSettings(callback);
    }

    private static void logIf(boolean shown, String warning) {
        if (shown) {
            Logger.warn("SecurityWarningDialog", warning);
        }
    }

    /**
     * Each id gets the same visibility, so a warning and its box appear or vanish as a pair.
     */
    private static void showIf(View view, boolean shown, int... viewIds) {
        for (final int id : viewIds) {
            view.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }
}
