/*
 * Coordinates sign-in, identity refresh, device registration and sign-out between the remote API,
 * the local database and the session store. Login saves the tokens and ids in the store first,
 * then caches the user, then runs identity refresh and device registration as best-effort
 * follow-ups. Observed state comes from flows, where the store's user id picks which cached user
 * row is watched. Logout and local clearing both check the queued mutation and media counts before
 * wiping the database.
 */
package ke.co.twinfusion.leadpulse.data.repo

import ke.co.twinfusion.leadpulse.BuildConfig
import android.os.Build
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.SessionStore
import ke.co.twinfusion.leadpulse.data.local.toDomain
import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceDto
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceRegisterRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.LoginRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.LogoutRequest
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.User
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Authentication and session state. */
class SessionRepository(
    private val db: LeadPulseDatabase,
    private val api: ApiClient,
    private val store: SessionStore,
) {
    val isSignedIn: Flow<Boolean> = store.isSignedIn

    @OptIn(ExperimentalCoroutinesApi::class)
    val currentUser: Flow<User?> = store.userId.flatMapLatest { id ->
        if (id == null) flowOf(null) else db.userDao().observeById(id).map { it?.toDomain() }
    }

    val users: Flow<List<User>> = db.userDao().observeAll().map { rows -> rows.map { it.toDomain() } }

    suspend fun deviceId(): String = store.deviceId()

    suspend fun currentUserId(): Long? = store.currentUserId()

    /** Authenticates and establishes a session. */
    suspend fun login(email: String, password: String, mfaCode: String? = null, pushToken: String? = null): LoginResult {
        // Read outside the try, so a failure here is not turned into a LoginResult.
        val device = store.deviceId()
        return try {
            val r = api.login(LoginRequest(email.trim(), password, describeDevice(device, pushToken), mfaCode))
            // The session is saved before the user row is cached and before the follow-up calls
            // run.
            store.saveSession(r.accessToken, r.refreshToken, r.expiresIn, r.user.id, r.tenant?.id)
            db.userDao().upsertAll(listOf(r.user.toEntity()))
            // Neither follow-up can fail the login; any exception from refresh or registration is
            // discarded.
            runCatching { refreshIdentity() }
            runCatching { registerDevice(null, pushToken) }
            LoginResult.Success(r.user, r.tenant, r.features, r.permissions, r.minClientVersion)
        } catch (e: ApiException.Unauthorized) {
            // An Unauthorized flagged for MFA becomes MfaRequired; otherwise its message is used,
            // with a fixed fallback when it is null.
            if (e.mfaRequired) LoginResult.MfaRequired
            else LoginResult.InvalidCredentials(e.message ?: "Those details were not accepted.")
        } catch (e: ApiException) {
            // Any other ApiException becomes Failed, while exceptions of other types propagate to
            // the caller.
            LoginResult.Failed(e)
        }
    }

    /** Refreshes the identity payload: users, pipelines, stages. */
    suspend fun refreshIdentity(): Boolean = try {
        val me = api.me()
        // distinctBy keeps the first occurrence, so if users and user both carry id 7, the entry
        // from users is stored.
        db.userDao().upsertAll((me.users + me.user).distinctBy { it.id }.map { it.toEntity() })
        db.pipelineDao().upsertPipelines(me.pipelines.map { it.toEntity() })
        db.pipelineDao().upsertStages(me.stages.map { it.toEntity() })
        true
    } catch (_: ApiException) {
        false
    }

    /** Registers this device with the server, optionally with its location and push token. */
    suspend fun registerDevice(geo: GeoPoint?, pushToken: String? = null) {
        val device = store.deviceId()
        // The token is stored before the network call, so it is kept even if registration fails.
        if (pushToken != null) store.setPushToken(pushToken)
        runCatching {
            // Falls back to the stored token, and every error is swallowed, so callers get no
            // outcome.
            val token = pushToken ?: store.pushToken()
            api.registerDevice(DeviceRegisterRequest(describeDevice(device, token), geo?.lat, geo?.lng))
        }
    }

    /** Requests a password reset. Always reports success. */
    suspend fun requestPasswordReset(email: String): Boolean {
        runCatching { api.forgotPassword(email.trim()) }
        return true
    }

    /** Ends the session. Refuses to clear data while unsynced changes remain unless [force]. */
    suspend fun logout(force: Boolean = false): LogoutResult {
        // For example, 2 queued mutations and 1 pending media item give PendingWork(3) unless
        // force is set.
        val pending = db.mutationQueueDao().pendingCount() + db.mediaDao().pendingCount()
        if (pending > 0 && !force) return LogoutResult.PendingWork(pending)
        val device = store.deviceId()
        // Server logout is best-effort, so local data is wiped even offline; the refresh token
        // must be read before store.clear() runs.
        runCatching { api.logout(LogoutRequest(store.refreshToken(), device)) }
        db.clearAllData()
        store.clear()
        return LogoutResult.Done
    }

    /** Clears local data only, keeping the session. Refuses while unsynced changes remain unless [force]. */
    suspend fun clearLocalData(force: Boolean = false): LogoutResult {
        val pending = db.mutationQueueDao().pendingCount() + db.mediaDao().pendingCount()
        if (pending > 0 && !force) return LogoutResult.PendingWork(pending)
        // Unlike logout, the store is left untouched, so tokens and the user id remain.
        db.clearAllData()
        return LogoutResult.Done
    }

    private fun describeDevice(deviceId: String, pushToken: String?) = DeviceDto(
        deviceId = deviceId,
        platform = "android",
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        appVersion = BuildConfig.VERSION_NAME,
        pushToken = pushToken,
    )
}
