package dev.calvelor.nzb720.core.security

import dev.calvelor.nzb720.stubs.SoftwareAndroidKeyStore
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreAesGcmTest {
    /**
     * Installed before each test, before any cipher looks up its key.
     */
    @Before
    fun installKeystore() = SoftwareAndroidKeyStore.install()

    @Test
    fun sealedDataOpensOnlyWithItsOwnAuthenticatedData() {
        val cipher = AndroidKeystoreAesGcm("nzb720.test.v1", false)
        val envelope = cipher.encrypt("api-key".toByteArray(), "service-1".toByteArray())
        // A second instance finds the same key under the alias, as after a restart.
        assertArrayEquals("api-key".toByteArray(), AndroidKeystoreAesGcm("nzb720.test.v1", false).decrypt(envelope, "service-1".toByteArray()))
        assertThrows(AEADBadTagException::class.java) { cipher.decrypt(envelope, "service-2".toByteArray()) }
    }
}
