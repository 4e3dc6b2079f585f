/*
 * Exercises ApiClient against a MockWebServer that replays queued responses in order, with tokens
 * kept in memory. The tests cover decoding the ok/data envelope when fields are loosely typed,
 * mapping error envelopes and HTTP codes to ApiException subtypes, refreshing an expired token and
 * replaying the call, ending the session when the refresh is refused, and a sync pull that drops
 * unreadable rows and counts them. takeRequest reads back the recorded requests so their paths,
 * headers, bodies and query parameters can be checked.
 */
package ke.co.twinfusion.leadpulse.data.remote

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class ApiClientTest {

    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val tokens = SessionTokens.inMemory("device-1")
    private val api = ApiClient(tokens, server.url("/api/v1/").toString())

    @After
    fun stop() = server.shutdown()

    /**
     * Each call queues one response, and the server answers requests in queue order, one response
     * per request.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun loginDecodesEnvelopeWithLenientFields() = runBlocking {
        // The ok flag and the numbers arrive as strings, and permissions arrives as a string
        // instead of a list, to check how the decoder coerces or defaults them.
        reply(200, """{"ok":"1","data":{"access_token":"a1","refresh_token":"r1","expires_in":"7200",
            "user":{"id":"7","name":"Amina","email":"amina@example.test"},
            "tenant":{"id":"3","name":"Acme"},"permissions":"not-a-list"}}""")

        val login = api.login(ke.co.twinfusion.leadpulse.data.remote.dto.LoginRequest(
            "amina@example.test", "secret", ke.co.twinfusion.leadpulse.data.remote.dto.DeviceDto("device-1")))

        assertEquals(7200L, login.expiresIn)
        assertEquals(7L, login.user.id)
        assertEquals(3L, login.tenant?.id)
        // A permissions value that is not a list becomes an empty list instead of failing the
        // decode.
        assertTrue(login.permissions.isEmpty())
        val sent = server.takeRequest()
        assertEquals("/api/v1/auth/login", sent.path)
        // Login goes out with no Authorization header.
        assertNull(sent.getHeader("Authorization"))
        // The device id from DeviceDto is serialized under device_uuid.
        assertTrue(sent.body.readUtf8().contains("\"device_uuid\":\"device-1\""))
    }

    @Test
    fun errorEnvelopesMapToTypedExceptions() = runBlocking {
        // Four replies for four me() calls, used in order: 401, 422, 426, and a 200 whose body
        // still says ok false.
        reply(401, """{"ok":false,"error":{"code":"invalid_credentials","message":"Wrong email or password"}}""")
        reply(422, """{"ok":false,"error":{"code":"validation_failed","message":"Check the form","fields":{"email":"Required"}}}""")
        reply(426, """{"ok":false,"error":{"code":"client_too_old","message":"2.0.0"}}""")
        reply(200, """{"ok":false,"error":{"code":"boom","message":"Refused"}}""")

        val unauthorized = failure { api.me() } as ApiException.Unauthorized
        // The invalid_credentials code sets invalidCredentials, and the envelope's message becomes
        // the exception message.
        assertTrue(unauthorized.invalidCredentials)
        assertEquals("Wrong email or password", unauthorized.message)
        assertEquals(mapOf("email" to "Required"), (failure { api.me() } as ApiException.Validation).fields)
        // For client_too_old, the message field carries the minimum version.
        assertEquals("2.0.0", (failure { api.me() } as ApiException.ClientTooOld).minClientVersion)
        // A 200 with ok false is not treated as success. It maps to Malformed with the server's
        // message.
        assertEquals("Refused", (failure { api.me() } as ApiException.Malformed).message)
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallReplayed() = runBlocking {
        // Saving tokens first makes the first request carry Bearer old.
        tokens.saveTokensBlocking("old", "r1", 3600)
        reply(401, """{"ok":false,"error":{"code":"token_expired","message":"Expired"}}""")
        reply(200, """{"ok":true,"data":{"access_token":"new","refresh_token":"r2","expires_in":3600}}""")
        // The queue follows the call sequence: the 401, the refresh reply, then the reply to the
        // replayed me().
        reply(200, """{"ok":true,"data":{"user":{"id":7,"name":"Amina"}}}""")

        assertEquals("Amina", api.me().user.name)

        // Three requests in order: the original with the old token, the refresh carrying r1, and
        // the replay with the new token. r2 then replaces the stored refresh token.
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        assertEquals("/api/v1/auth/refresh", refresh.path)
        assertTrue(refresh.body.readUtf8().contains("\"refresh_token\":\"r1\""))
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", tokens.refreshTokenBlocking())
    }

    @Test
    fun refusedRefreshEndsTheSession() = runBlocking {
        tokens.saveTokensBlocking("old", "r1", 3600)
        reply(401, """{"ok":false,"error":{"code":"token_expired","message":"Expired"}}""")
        // The refresh itself gets a 401, so no replay is sent and me() fails with Unauthorized.
        reply(401, """{"ok":false,"error":{"code":"invalid_refresh","message":"Refused"}}""")

        assertTrue(failure { api.me() } is ApiException.Unauthorized)
        // The stored access token is cleared, which ends the session.
        assertNull(tokens.accessTokenBlocking())
    }

    @Test
    fun pullDropsUnreadableRowsAndTalliesThem() = runBlocking {
        // has_more and timestamp come as strings, and the second lead's stage_id cannot be read as
        // a number.
        reply(200, """{"ok":true,"timestamp":"1700000000","has_more":"no","data":{"leads":{"created":[
            {"uuid":"l1","name":"Kamau Stores","stage_id":"4"},
            {"uuid":"l2","name":"Broken","stage_id":"not-a-number"}],"deleted":["l9"]}}}""")

        val page = api.syncPull(deviceId = "device-1", lastSyncAt = 1_600_000_000L)

        assertEquals(listOf("l1"), page.data.leads.created.map { it.uuid })
        assertEquals(4L, page.data.leads.created.single().stageId)
        assertEquals(listOf("l9"), page.data.leads.deleted)
        assertEquals(1_700_000_000L, page.timestamp)
        // The dropped row is counted under the key Lead: one drop.
        assertEquals(mapOf("Lead" to 1), page.drops.byPath)
        val query = server.takeRequest().requestUrl!!
        // lastSyncAt goes out unchanged as the last_sync_at query parameter.
        assertEquals("1600000000", query.queryParameter("last_sync_at"))
    }

    /**
     * Runs block and returns the ApiException it throws. Any other exception propagates, and no
     * exception at all fails the test.
     */
    private suspend fun failure(block: suspend () -> Unit): ApiException {
        try {
            block()
        } catch (e: ApiException) {
            return e
        }
        fail("expected an ApiException")
        // This is never reached because fail throws. It lets the function end without a return
        // value.
        throw AssertionError()
    }
}
