/*
 * The QR kind that MyKey.analyzeQR gives for type verification; the value goes to QRCode.
 */
package ru.zaltevio.mykey.sdk.v1;

public class QRCodeVerification extends QRCode {
    public QRCodeVerification(String qrValue) {
        super(qrValue);
    }
}
