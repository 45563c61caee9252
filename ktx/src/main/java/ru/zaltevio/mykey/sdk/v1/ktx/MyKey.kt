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
 * Класс для работы с объектом MyKey SDK из Kotlin.
 *
 * @param context контекст приложения
 * @param certificate тип корневого сертификата
 * @param logLevel уровень логирования
 * @param onError функция обратного вызова при инициализации MyKey, вызываемая в случае ошибки
 * @param onCustomizationReady функция обратного вызова при инициализации MyKey, вызываемая, когда кастомизация готова к получению с помощью [getAppearance]
 * @param onSuccess функция обратного вызова при инициализации MyKey, вызываемая в случае успеха
 */
class MyKey(
    context: Context,
    certificate: RootCertificateType,
    logLevel: Int,
    onError: (Error) -> Unit,
    onCustomizationReady: () -> Unit,
    onSuccess: (MyKeySdk) -> Unit,
) {
    init {
        // The outcome arrives only through the callbacks below. The constructor itself reports
        // neither success nor failure.
        MyKeySdk.init(context, certificate, logLevel, object : InitCallback {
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

    /**
     * Проверка прав суперпользователя.
     *
     * @return **true** - если на устройстве есть права root-пользователя
     */
    fun checkRoot() = MyKeySdk.checkRoot()

    /**
     * Проверка наличия установленного антивируса.
     *
     * @return **true** - если на устройстве установлен антивирус.
     */
    fun isAntivirusInstalled() = MyKeySdk.isAntivirusInstalled()

    /**
     * Возвращает список подозрительных приложений.
     *
     * @return Список подозрительных приложений.
     */
    fun obtainSpyAppsList(): HashMap<String, String> = MyKeySdk.obtainSpyAppsList()

    /**
     * @return сохранённый экземпляр Singleton
     */
    fun getInstance(): MyKeySdk = MyKeySdk.getInstance()!!

    /**
     * @return версия SDK
     */
    fun getVersion(): String = MyKeySdk.getVersion()

    /**
     * @return кастомизация приложения или null
     */
    fun getAppearance(): Appearance? = MyKeySdk.getAppearance()

    /**
     * Установка пользовательского логгирования.
     *
     * @param alternativeLogger интерфейс для пользовательского логгирования.
     */
    fun setAlternativeLogger(alternativeLogger: AlternativeLogger) {
        // The logger is set on MyKeySdk itself, so it is not tied to this wrapper instance.
        MyKeySdk.setAlternativeLogger(alternativeLogger)
    }

    /**
     * Разбор информации, закодированной в QR-коде.
     *
     * @param qrValue строка QR-кода.
     * @return объект QR-кода для дальнейшей обработки активации [activate]
     */
    fun analyzeQR(qrValue: String): QRCode? = MyKeySdk.analyzeQR(qrValue)

    /**
     * Активация токена по QR-коду.
     *
     * @param kInit объект для обработки QR-кода. (Получается из функции analyzeQR)
     * @param code пользовательский PIN-код.
     * @param onError функция обратного вызова, вызываемая в случае ошибки активации токена
     * @param onSuccess функция обратного вызова, вызываемая в случае успеха активации токена. Возвращает объект QR-кода.
     */
    @Keep
    inline fun activate(
        kInit: QRCodeKinit,
        code: String,
        crossinline onError: (Error) -> Unit,
        crossinline onSuccess: (QRCodeKinit) -> Unit,
    ) {
        // The lambdas must be crossinline because they are called from inside the anonymous
        // QRCodeCallback, where a non-local return is not allowed.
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
