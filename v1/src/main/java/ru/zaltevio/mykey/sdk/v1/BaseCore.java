package ru.zaltevio.mykey.sdk.v1;

import ru.zaltevio.mykey.sdk.v1.utils.Error;
import ru.zaltevio.mykey.sdk.v1.utils.ErrorHandler;
import ru.zaltevio.mykey.sdk.v1.utils.QRCodeCallback;

/**
 * Base of MyKey and _MyKeyCore: hands results to callbacks that may be null.
 */
abstract class BaseCore {

    static void finishWithSuccess(QRCodeCallback callback, QRCodeKinit qrCodeKinit) {
        if (callback != null) {
            callback.success(qrCodeKinit);
        }
    }

    static void finishWithError(ErrorHandler callback, Error error) {
        if (callback != null) {
            callback.error(error);
        }
    }
}
