/*
 * Activation's callback: success gets the activated QRCodeKinit, error gets the failure.
 */
package ru.zaltevio.mykey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.mykey.sdk.v1.QRCodeKinit;

/**
 * Коллбэк активации по QR-коду
 */
public interface QRCodeCallback extends ErrorHandler {
    void success(@NonNull QRCodeKinit qrCodeKinit);
}
