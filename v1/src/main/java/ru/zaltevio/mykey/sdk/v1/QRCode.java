package ru.zaltevio.mykey.sdk.v1;

/**
 * A QR code that MyKey.analyzeQR recognised.
 */
public abstract class QRCode {
    final String qrValue;

    QRCode(String qrValue) {
        this.qrValue = qrValue;
    }
}
