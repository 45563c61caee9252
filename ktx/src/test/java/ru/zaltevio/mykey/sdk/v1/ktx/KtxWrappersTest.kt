/*
 * Tests of the Kotlin wrappers. MyKey takes lambdas in the order error, customization ready,
 * success, and shows the security dialog. MyKeyNonQual shows none. tearDown destroys the SDK after
 * each test so that the next one inits afresh. Each test then drops its wrappers and collects
 * garbage, and checks that MyKeySdk.getInstance still returns the instance that success delivered.
 */
package ru.zaltevio.mykey.sdk.v1.ktx

import android.app.Activity
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.zaltevio.mykey.sdk.v1.MyKey.RootCertificateType
import ru.zaltevio.mykey.sdk.v1.QRCodeKinit
import ru.zaltevio.mykey.sdk.v1.R
import ru.zaltevio.mykey.sdk.v1.utils.Error
import ru.zaltevio.mykey.stubs.ServiceStub
import ru.zaltevio.mykey.sdk.v1.MyKey as MyKeySdk

@RunWith(RobolectricTestRunner::class)
class KtxWrappersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = MyKeySdk.destroy()

    @Test
    fun myKeyInitsAndHandsOnToTheSdk() {
        var customizationReady = false
        var sdk: MyKeySdk? = null
        var error: Error? = null
        val myKey = MyKey(activity, RootCertificateType.Production, MyKeySdk.LOG_ERROR, { error = it }, { customizationReady = true }, { sdk = it })
        // customizationReady is already true here, before any dialog is clicked.
        assertTrue(customizationReady)
        // The success lambda only fires after the warning's continue button is clicked.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mykey_warning_continue)!!.performClick()
        assertSame(sdk, myKey.getInstance())
        assertEquals("1.0.0.57-nfc", myKey.getVersion())

        val service = ServiceStub.start(0, mapOf("k1" to arrayOf("d1", "1234")), mapOf())
        try {
            val kInit = myKey.analyzeQR("""{"type":"Kinit","kid":"k1","data":"d1","url":"${service.url}"}""") as QRCodeKinit
            var activated: QRCodeKinit? = null
            // activated is read right after the call, so the test expects the callback to have run
            // by then.
            myKey.activate(kInit, "1234", { error = it }, { activated = it })
            assertEquals("k1", activated!!.kid)
            myKey.activate(kInit, "0000", { error = it }, { })
            // error is shared by every lambda, so this reads the latest failure, the one from the
            // wrong code 0000.
            assertEquals(10, error!!.type)
        } finally {
            service.stop()
        }

        MyKey(activity, RootCertificateType.Production, MyKeySdk.LOG_ERROR, { error = it }, { }, { })
        // A second wrapper made while the SDK is still initialized reports error type 28 through
        // its error lambda.
        assertEquals(28, error!!.type)
        collectGarbage()
        assertSame(sdk, MyKeySdk.getInstance())
    }

    @Test
    fun myKeyNonQualInitsWithoutDialog() {
        var sdk: MyKeySdk? = null
        MyKeyNonQual(activity, RootCertificateType.Production, MyKeySdk.LOG_ERROR, { }, { }, { sdk = it })
        assertNull(ShadowDialog.getLatestDialog())
        collectGarbage()
        assertSame(sdk, MyKeySdk.getInstance())
    }

    /** Lets the garbage collector reclaim the wrappers that the tests drop. */
    private fun collectGarbage() = repeat(3) {
        System.gc()
        System.runFinalization()
    }
}
