package ru.zaltevio.mykey.sdk.v1;

import android.content.Context;

import java.security.Security;

import ru.ZalteVio.JCSP.JCSP;
import ru.zaltevio.mykey.sdk.v1.utils.Error;

/**
 * Brings up the CSP's providers that GOST TLS and the key operations use.
 */
final class __tls_GostNetworkProvider {
    private String errorDetails;

    /**
     * Registers the JCSP provider once, then calls success(); when that fails, the failure's text
     * is kept for getErrorDetails() and error 25 is given.
     */
    void init(Context context, TlsGostNetworkProviderCallback callback) {
        try {
            if (Security.getProvider("JCSP") == null) {
                Security.addProvider(new JCSP());
            }
        } catch (Throwable t) {
            errorDetails = t.getMessage();
            callback.error(new Error(25));
            return;
        }
        callback.success();
    }

    String getErrorDetails() {
        return errorDetails;
    }

    interface TlsGostNetworkProviderCallback {
        void success();

        void error(Error error);
    }
}
