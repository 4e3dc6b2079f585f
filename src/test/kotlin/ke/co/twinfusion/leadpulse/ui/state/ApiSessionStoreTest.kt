/*
 * Tests ApiSessionStore directly against a fresh stub server, with no UI involved. One test signs
 * in to a single-workspace account, checks that tokens, user and workspace are saved, and then
 * signs out. The other signs in to an account in two workspaces, which must then pick one. JUnit
 * creates new fields for each test, so each gets its own stub and store. stop clears the token
 * store because its DataStore file persists between tests.
 */
package ke.co.twinfusion.leadpulse.ui.state

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ke.co.twinfusion.leadpulse.DataGraph
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiSessionStoreTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val stub = StubServer.start()
    private val local = DataGraph(context).sessionStore
    /**
     * The factory lambda builds an ApiClient for whatever base URL the store is given, sharing the
     * same local token store.
     */
    private val store = ApiSessionStore(context, local, { base -> ApiClient(local, base) })

    @After
    fun stop() {
        // The DataStore file outlives a test in this JVM.
        local.clearBlocking()
        stub.stop()
    }

    @Test
    fun signsInSavingTokensUserAndWorkspaceThenSignsOut() = runBlocking {
        // The base URL is set before login so the request reaches the stub. It is also written
        // through to the local store, as the next assert checks.
        store.setApiBaseUrl(stub.baseUrl)
        assertEquals(stub.baseUrl, local.apiBaseUrlBlocking())

        assertEquals(LoginOutcome.Success, store.login("amina@jua.test", "amina-pass-1"))
        assertTrue(store.session.value.signedIn)
        // Only that an access token exists is checked, not its value.
        assertNotNull(local.accessTokenBlocking())
        assertEquals(1L, local.currentUserId())
        assertEquals(1L, local.workspaceIdBlocking())

        store.logout()
        assertFalse(store.session.value.signedIn)
        assertNull(local.accessTokenBlocking())
        // Sign-out removes the access token and the user id. The saved workspace id is not
        // asserted here.
        assertNull(local.currentUserId())
    }

    @Test
    fun aRepOfTwoWorkspacesPicksOne() = runBlocking {
        store.setApiBaseUrl(stub.baseUrl)

        assertEquals(LoginOutcome.Success, store.login("carol@both.test", "carol-pass-3"))
        // An account in two workspaces signs in successfully, but the session is flagged as
        // needing a workspace choice before going further.
        assertTrue(store.session.value.needsWorkspace)
        assertEquals(listOf(1L, 2L), store.loadWorkspaces().workspaces.map { it.id })

        store.selectWorkspace(2)
        assertEquals(2L, local.workspaceIdBlocking())
        // Both ids are read back from the local store, which shows that selectWorkspace saves the
        // choice and not only the session state.
        assertEquals(3L, local.currentUserId())
        assertFalse(store.session.value.needsWorkspace)
    }
}
