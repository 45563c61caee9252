/*
 * Two Robolectric tests of the native wrappers. The first pins the reported version, expects
 * loadLibraries to succeed and rootLibraryLoaded to stay false. The second runs initPkcs11ecp,
 * waitForSlotEvent and freePkcs11ecp in that order on the one handle that init hands back.
 */
package ru.zaltevio.mykey.sdk.v1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeWrappersTest {

    @Test
    public void wrapperLoadsWithoutRoot() {
        assertEquals("1.0.0.36-nfc", NativeLibraryWrapper.getVersion());
        assertTrue(NativeLibraryWrapper.loadLibraries());
        assertFalse(NativeLibraryWrapper.rootLibraryLoaded);
    }

    @Test
    public void pkcs11ecpWrapperAnswers() {
        assertTrue(NativePkcs11ecpLibraryWrapper.loadLibraries());
        // A one-slot array serves as an out-parameter: initPkcs11ecp writes the new handle into
        // slot 0, and the next calls pass it on.
        final long[] handle = new long[1];
        assertEquals(0, NativePkcs11ecpLibraryWrapper.initPkcs11ecp(handle));
        assertNotEquals(0, handle[0]);
        assertEquals(0x8, NativePkcs11ecpLibraryWrapper.waitForSlotEvent(handle[0]));
        assertEquals(0, NativePkcs11ecpLibraryWrapper.freePkcs11ecp(handle[0]));
    }
}
