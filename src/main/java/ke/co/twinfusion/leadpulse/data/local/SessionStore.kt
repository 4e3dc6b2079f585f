package ke.co.twinfusion.leadpulse.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import java.util.UUID
import ke.co.twinfusion.leadpulse.data.remote.ApiConfig
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

/**
 * A top-level delegate keeps one DataStore instance for the "session" file per process; DataStore
 * does not allow two active instances on the same file.
 */
private val Context.sessionDataStore by preferencesDataStore("session")

/**
 * Persisted session state: the access/refresh tokens, the device id, the user/tenant/workspace
 * ids, the push token and the API base URL override. Reads come off a DataStore `Flow`; writes
 * are suspending (call from a coroutine).
 */
class SessionStore(context: Context) : SessionTokens {
    // The application context is kept so the store does not hold on to an Activity.
    private val appContext = context.applicationContext

    // --- read flows (observe these from the UI layer) ----------------------------------

    private val prefs: Flow<Preferences> =
        appContext.sessionDataStore.data.catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }

    // Signed in only when both tokens are stored; an access token alone does not count.
    val isSignedIn: Flow<Boolean> = prefs.map { it[KEY_ACCESS_TOKEN] != null && it[KEY_REFRESH_TOKEN] != null }
    val userId: Flow<Long?> = prefs.map { it[KEY_USER_ID] }
    val tenantId: Flow<Long?> = prefs.map { it[KEY_TENANT_ID] }
    val workspaceId: Flow<Long?> = prefs.map { it[KEY_WORKSPACE_ID] }
    // Stored API base URL override (null = built-in default).
    val apiBaseUrl: Flow<String?> = prefs.map { it[KEY_API_BASE_URL] }
    val accessTokenFlow: Flow<String?> = prefs.map { it[KEY_ACCESS_TOKEN] }

    // --- one-shot accessors ---------------------------------------------------------------

    suspend fun accessToken(): String? = prefs.first()[KEY_ACCESS_TOKEN]

    suspend fun refreshToken(): String? = prefs.first()[KEY_REFRESH_TOKEN]

    suspend fun deviceId(): String {
        // Cache the device id in process memory after the first read/write so we don't
        // re-read DataStore each time.
        cachedDeviceId?.let { return it }
        // A read IOException surfaces as empty preferences, so a failed read looks like "no stored
        // id" and leads to a new id being generated.
        prefs.first()[KEY_DEVICE_ID]?.let { cachedDeviceId = it; return it }
        val fresh = generateDeviceId()
        appContext.sessionDataStore.edit { it[KEY_DEVICE_ID] = fresh }
        cachedDeviceId = fresh
        return fresh
    }

    // In-memory caches for the blocking accessors; DataStore is only read when a cache is cold
    // (first use / after sign-out).
    @Volatile private var cachedAccess: String? = null
    @Volatile private var cachedRefresh: String? = null
    @Volatile private var cachedDeviceId: String? = null

    // The company the caller is acting under (null = no workspace). workspaceLoaded marks the
    // cached value as filled.
    @Volatile private var cachedWorkspaceId: Long? = null
    @Volatile private var workspaceLoaded = false

    suspend fun currentUserId(): Long? = prefs.first()[KEY_USER_ID]

    suspend fun currentTenantId(): Long? = prefs.first()[KEY_TENANT_ID]

    suspend fun currentWorkspaceId(): Long? = prefs.first()[KEY_WORKSPACE_ID]

    suspend fun setWorkspaceId(workspaceId: Long?) {
        cachedWorkspaceId = workspaceId
        workspaceLoaded = true
        // A null workspace removes the key, so currentWorkspaceId() then reads null rather than a
        // stale value.
        appContext.sessionDataStore.edit { s -> workspaceId?.let { s[KEY_WORKSPACE_ID] = it } ?: s.remove(KEY_WORKSPACE_ID) }
    }

    suspend fun pushToken(): String? = prefs.first()[KEY_PUSH_TOKEN]

    /** Epoch-millis when the current access token expires, or null if none is stored. */
    suspend fun accessTokenExpiresAt(): Long? = prefs.first()[KEY_EXPIRES_AT]

    suspend fun saveSession(
        accessToken: String,
        refreshToken: String,
        expiresInSeconds: Long,
        userId: Long?,
        tenantId: Long?,
        remember: Boolean = true,
    ) {
        // Update the memory cache first, then persist.
        cachedAccess = accessToken
        cachedRefresh = refreshToken
        appContext.sessionDataStore.edit { prefs ->
            prefs[KEY_ACCESS_TOKEN] = accessToken
            prefs[KEY_REFRESH_TOKEN] = refreshToken
            // Record when this token expires (epoch millis).
            prefs[KEY_EXPIRES_AT] = System.currentTimeMillis() + (expiresInSeconds * 1000L)
            // A null id leaves any previously stored id in place rather than removing it.
            if (userId != null) prefs[KEY_USER_ID] = userId
            if (tenantId != null) prefs[KEY_TENANT_ID] = tenantId
            // The device id is owned by deviceId(); never overwrite it here.
            prefs[KEY_REMEMBER] = remember
        }
    }

    // Store (or clear) the push token for this device.
    suspend fun setPushToken(token: String?): Preferences =
        appContext.sessionDataStore.edit { prefs ->
            token?.let { prefs[KEY_PUSH_TOKEN] = it } ?: prefs.remove(KEY_PUSH_TOKEN)
        }

    // The API base URL (the stored override or the built-in default), normalized to end with "/".
    fun apiBaseUrlBlocking(): String {
        // runBlockingIo blocks the calling thread until DataStore answers; a value without a
        // trailing "/" gets one appended, one already ending in "/" is returned unchanged.
        val raw = runBlockingIo { prefs.first()[KEY_API_BASE_URL] } ?: ApiConfig.baseUrl
        return if (raw.endsWith("/")) raw else "$raw/"
    }

    suspend fun setApiBaseUrl(url: String?): Preferences =
        appContext.sessionDataStore.edit { prefs ->
            url?.let { prefs[KEY_API_BASE_URL] = it } ?: prefs.remove(KEY_API_BASE_URL)
        }

    suspend fun clear() {
        cachedAccess = null
        cachedRefresh = null
        cachedWorkspaceId = null
        // Marked as loaded with a null value, so blocking workspace reads after sign-out return
        // null without reading DataStore.
        workspaceLoaded = true
        appContext.sessionDataStore.edit { prefs ->
            prefs.remove(KEY_ACCESS_TOKEN)
            prefs.remove(KEY_REFRESH_TOKEN)
            prefs.remove(KEY_EXPIRES_AT)
            prefs.remove(KEY_USER_ID)
            prefs.remove(KEY_TENANT_ID)
            prefs.remove(KEY_WORKSPACE_ID)
            // KEY_API_BASE_URL intentionally survives sign-out (server address, not session state).
            prefs.remove(KEY_REMEMBER)
        }
    }

    // --- blocking twins for callers that can't suspend ----------------------------------
    // They read the in-memory caches first and fall back to a blocking DataStore read only
    // when the cache is cold.
    override fun accessTokenBlocking(): String? {
        cachedAccess?.let { return it }
        // Only a non-null token is cached; while signed out, each call does a fresh blocking
        // DataStore read.
        return runBlockingIo { accessToken() }?.also { cachedAccess = it }
    }

    override fun refreshTokenBlocking(): String? {
        cachedRefresh?.let { return it }
        return runBlockingIo { refreshToken() }?.also { cachedRefresh = it }
    }

    // A cold cache goes through deviceId(), which may generate and persist a new id, so this
    // blocking call can also write.
    override fun deviceIdBlocking(): String = cachedDeviceId ?: runBlockingIo { deviceId() }

    /**
     * Blocking token save for callers that cannot call the suspending [saveSession]. Updates the
     * memory cache, then writes the tokens and their expiry to DataStore.
     */
    override fun saveTokensBlocking(accessToken: String, refreshToken: String, expiresInSeconds: Long) {
        cachedAccess = accessToken
        cachedRefresh = refreshToken
        runBlockingIo {
            appContext.sessionDataStore.edit { prefs ->
                prefs[KEY_ACCESS_TOKEN] = accessToken
                prefs[KEY_REFRESH_TOKEN] = refreshToken
                // Same expiry rule as saveSession: for example, 3600 seconds gives now + 3,600,000
                // ms.
                prefs[KEY_EXPIRES_AT] = System.currentTimeMillis() + (expiresInSeconds * 1000L)
            }
        }
    }

    override fun workspaceIdBlocking(): Long? {
        // workspaceLoaded separates "cached value is null" from "nothing cached yet", so a null
        // workspace is returned without another DataStore read.
        if (workspaceLoaded) return cachedWorkspaceId
        return runBlockingIo { currentWorkspaceId() }.also {
            cachedWorkspaceId = it
            workspaceLoaded = true
        }
    }

    override fun saveWorkspaceIdBlocking(workspaceId: Long?) {
        runBlockingIo {
            // setWorkspaceId fills the memory cache before the write, so workspaceIdBlocking()
            // sees the new value even while the write is still running.
            setWorkspaceId(workspaceId)
        }
    }

    override fun clearBlocking() {
        runBlockingIo { clear() }
    }

    /**
     * Expires the current session: drops the cached tokens and removes the stored session
     * values. The API base URL, device id and remember flag are kept.
     */
    override fun expireSessionBlocking() {
        cachedAccess = null
        cachedRefresh = null
        cachedWorkspaceId = null
        workspaceLoaded = true
        runBlockingIo {
            appContext.sessionDataStore.edit { prefs ->
                prefs.remove(KEY_ACCESS_TOKEN)
                prefs.remove(KEY_REFRESH_TOKEN)
                prefs.remove(KEY_EXPIRES_AT)
                prefs.remove(KEY_USER_ID)
                prefs.remove(KEY_TENANT_ID)
                prefs.remove(KEY_WORKSPACE_ID)
            }
        }
        // Clear the caches again in case a concurrent read refilled them during the write.
        cachedAccess = null
        cachedRefresh = null
    }

    // Bridges a suspending call to a blocking one when no coroutine scope is available.
    private fun <T> runBlockingIo(block: suspend () -> T): T =
        runBlocking(Dispatchers.IO) { block() }

    // These key names are the on-disk names; renaming one makes existing stored values unreadable.
    companion object {
        internal val KEY_ACCESS_TOKEN = stringPreferencesKey("access_token")
        internal val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        internal val KEY_EXPIRES_AT = longPreferencesKey("expires_at")
        internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        internal val KEY_USER_ID = longPreferencesKey("user_id")
        internal val KEY_TENANT_ID = longPreferencesKey("tenant_id")
        internal val KEY_WORKSPACE_ID = longPreferencesKey("workspace_id")
        internal val KEY_PUSH_TOKEN = stringPreferencesKey("push_token")
        internal val KEY_API_BASE_URL = stringPreferencesKey("api_base_url")
        internal val KEY_REMEMBER = booleanPreferencesKey("remember")

        // Locally-generated identifier for this device install: "android-" plus 12 hex chars of a random UUID.
        fun generateDeviceId(): String = "android-" + UUID.randomUUID().toString().replace("-", "").take(12)
    }
}
