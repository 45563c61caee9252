/*
 * The QR kind that MyKey.analyzeQR gives for type newDev; the value goes to QRCode.
 */
package ru.zaltevio.mykey.sdk.v1;

public class QRCodeNewDevice extends QRCode {
    public QRCodeNewDevice(String qrValue) {
        super(qrValue);
    }
}
