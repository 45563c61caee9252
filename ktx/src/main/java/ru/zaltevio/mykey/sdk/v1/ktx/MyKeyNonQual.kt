/*
 * Exposes the SDK's static API to Kotlin callers through an instance. Construction starts SDK
 * initialization via initNonQual and routes the three InitCallback events to the supplied lambdas,
 * while every other method forwards directly to a static MyKeySdk call, so all instances share the
 * SDK's global state.
 */
package ru.zaltevio.mykey.sdk.v1.ktx

import android.content.Context

import androidx.annotation.Keep

import ru.zaltevio.mykey.sdk.v1.Appearance
import ru.zaltevio.mykey.sdk.v1.MyKey as MyKeySdk
import ru.zaltevio.mykey.sdk.v1.MyKey.RootCertificateType
import ru.zaltevio.mykey.sdk.v1.QRCode
import ru.zaltevio.mykey.sdk.v1.QRCodeKinit
import ru.zaltevio.mykey.sdk.v1.utils.AlternativeLogger
import ru.zaltevio.mykey.sdk.v1.utils.Error
import ru.zaltevio.mykey.sdk.v1.utils.InitCallback
import ru.zaltevio.mykey.sdk.v1.utils.QRCodeCallback

/**
 * Вариант [MyKey], инициализирующий SDK через initNonQual.
 */
class MyKeyNonQual(
    context: Context,
    certificate: RootCertificateType,
    logLevel: Int,
    onError: (Error) -> Unit,
    onCustomizationReady: () -> Unit,
    onSuccess: (MyKeySdk) -> Unit,
) {
    /**
     * Runs during construction, so initialization starts as soon as the object exists.
     */
    init {
        MyKeySdk.initNonQual(context, certificate, logLevel, object : InitCallback {
            override fun success(myKey: MyKeySdk) {
                onSuccess(myKey)
            }

            override fun error(error: Error) {
                onError(error)
            }

            override fun onCustomizationReady() {
                onCustomizationReady()
            }
        })
    }

    fun checkRoot() = MyKeySdk.checkRoot()
    fun isAntivirusInstalled() = MyKeySdk.isAntivirusInstalled()
    fun obtainSpyAppsList(): HashMap<String, String> = MyKeySdk.obtainSpyAppsList()
    /**
     * The !! turns a null result from the SDK into a NullPointerException here.
     */
    fun getInstance(): MyKeySdk = MyKeySdk.getInstance()!!
    fun getVersion(): String = MyKeySdk.getVersion()
    fun getAppearance(): Appearance? = MyKeySdk.getAppearance()
    fun setAlternativeLogger(alternativeLogger: AlternativeLogger) {
        MyKeySdk.setAlternativeLogger(alternativeLogger)
    }

    fun analyzeQR(qrValue: String): QRCode? = MyKeySdk.analyzeQR(qrValue)

    @Keep
    inline fun activate(
        kInit: QRCodeKinit,
        code: String,
        crossinline onError: (Error) -> Unit,
        crossinline onSuccess: (QRCodeKinit) -> Unit,
    ) {
        // The lambdas are called from inside an anonymous QRCodeCallback rather than from the
        // inlined body itself, which is why they must be crossinline; they therefore cannot use
        // non-local returns.
        MyKeySdk.activate(kInit, code, object : QRCodeCallback {
            override fun success(qrCodeKinit: QRCodeKinit) {
                onSuccess(qrCodeKinit)
            }

            override fun error(error: Error) {
                onError(error)
            }
        })
    }
}
