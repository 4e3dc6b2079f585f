/*
 * Checks that SessionStore state outlives the instance that wrote it. Tokens, workspace id and
 * device id saved through one instance are read back through a new one. Expiring the session
 * clears the tokens and the workspace id, but the device id stays.
 */
package ke.co.twinfusion.leadpulse.data.local

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun keepsTokensWorkspaceAndDeviceIdAcrossANewInstance() = runBlocking {
        val first = SessionStore(context)
        first.saveSession("access-1", "refresh-1", 3600, userId = 7, tenantId = 3)
        first.saveWorkspaceIdBlocking(3)
        // Whatever device id the first instance gives is the one every later instance must return.
        val deviceId = first.deviceIdBlocking()

        val second = SessionStore(context)
        assertEquals(listOf("access-1", "refresh-1", deviceId), listOf(second.accessTokenBlocking(), second.refreshTokenBlocking(), second.deviceIdBlocking()))
        assertEquals(3L, second.workspaceIdBlocking())

        // Expiring through the second instance and reading through a third shows the cleared
        // values were stored, not only cached.
        second.expireSessionBlocking()
        val third = SessionStore(context)
        assertNull(third.accessTokenBlocking())
        assertNull(third.workspaceIdBlocking())
        assertEquals(deviceId, third.deviceIdBlocking())
    }
}
