package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.BuildConfig
import android.content.Context
import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ke.co.twinfusion.leadpulse.data.local.SessionStore as LocalSessionStore
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceDto
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceRegisterRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.LoginRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.LogoutRequest
import ke.co.twinfusion.leadpulse.data.repo.WorkspaceSelector
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The production [SessionStore] backed by the authenticated, workspace-scoped API. Holds the
 * session in memory, persists the access/refresh tokens (via [SessionTokens]) and the “remember me”
 * email plus settings in SharedPreferences, and reflects the real API identity.
 */
class ApiSessionStore(
    context: Context,
    private val tokens: SessionTokens,
    private val apiFactory: (String) -> ApiClient,
    private val onSignedOut: suspend () -> Unit = {},
    /** Counts of `(mutations, media)` waiting to sync, used to protect unsynchronised work on reset. */
    private val pendingCounts: () -> Pair<Int, Int> = { 0 to 0 },
    /** Wipes the local workspace data. */
    private val onClearLocal: suspend () -> Unit = {},
    /** Runs once a workspace is established. */
    private val onWorkspaceReady: suspend (syncFirst: Boolean) -> Unit = { },
    /** Runs right after a successful sign-in; never from a restore. */
    private val onSignedIn: suspend () -> Unit = {},
) : SessionStore {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("leadpulse.shell", Context.MODE_PRIVATE)
    // The app's DataStore session, when the tokens live there: it also keeps the user id and the API base URL.
    private val localStore = tokens as? LocalSessionStore

    private val _session = MutableStateFlow(
        SessionSnapshot(appVersion = APP_VERSION),
    )
    override val session: StateFlow<SessionSnapshot> = _session.asStateFlow()

    private val _apiBaseUrl = MutableStateFlow(localStore?.apiBaseUrlBlocking() ?: prefs.getString("api_base", null) ?: DEFAULT_API_BASE_URL)
    override val apiBaseUrl: StateFlow<String> = _apiBaseUrl.asStateFlow()

    private val _notificationPrefs = MutableStateFlow(
        NotificationPrefs(
            followUpReminders = prefs.getBoolean("pref_followups", true),
            overdueDigest = prefs.getBoolean("pref_digest", true),
            leadAssigned = prefs.getBoolean("pref_assigned", true),
            syncFailures = prefs.getBoolean("pref_sync", true),
        ),
    )
    override val notificationPrefs: StateFlow<NotificationPrefs> = _notificationPrefs.asStateFlow()

    // Created eagerly from the stored base URL, or from the default when none is stored.
    private var api: ApiClient = apiFactory(_apiBaseUrl.value)

    /** Switches the stored workspace: reads/saves its id, clears local data and signals readiness. */
    private val workspaceSelector = WorkspaceSelector(
        { tokens.workspaceIdBlocking() },
        { onClearLocal() },
        { id -> tokens.saveWorkspaceIdBlocking(id) },
        { onWorkspaceReady(true) },
    )

    /** Names of established session workspaces, for relabelling after a switch from the picker. */
    private val workspaceNames = mutableMapOf<Long, String>()

    // Rebuilt on every access. trim() drops the stray space when the manufacturer or model is
    // empty.
    private val deviceDto
        get() = DeviceDto(
            deviceId = tokens.deviceIdBlocking(),
            platform = "android",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            osVersion = Build.VERSION.RELEASE,
            appVersion = APP_VERSION,
        )

    override suspend fun restore() {
        restoreInternal(triggerSync = true)
    }

    private suspend fun restoreInternal(triggerSync: Boolean) {
        val deviceId = tokens.deviceIdBlocking()
        val remembered = prefs.getString(K_REMEMBER_EMAIL, null)
        if (tokens.accessTokenBlocking() == null) {
            _session.value = signedOutSnapshot(remembered, deviceId)
            return
        }
        // A definitive answer from /me is authoritative for the user, tenant and features.
        val me = try {
            api.me()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (me != null) {
            val tenant = me.tenant
            val role = me.role ?: me.user.role
            _session.value = SessionSnapshot(
                restored = true, signedIn = true,
                user = me.user, tenant = tenant, role = role,
                permissions = me.permissions.toSet(), features = me.features,
                rememberedEmail = remembered, deviceId = deviceId,
                timezone = me.settings.timezone,
                currency = me.settings.currency,
                appVersion = APP_VERSION,
                workspaceId = tokens.workspaceIdBlocking(),
                workspaceName = _session.value.workspaceName ?: tenant?.name,
            )
            cacheIdentity(
                CachedIdentity(
                    me.user, tenant, me.role ?: me.user.role, me.permissions, me.features,
                    me.settings.timezone, me.settings.currency, _session.value.workspaceName,
                ),
            )
            resolveWorkspace(tenant?.id, userInitiated = false, triggerSync = triggerSync)
            return
        }
        // Logout can clear the tokens while /me is still in flight, so the token is checked again
        // before a cached identity is allowed to sign the user back in.
        if (tokens.accessTokenBlocking() == null) {
            // The session was cleared while /me was in flight — stay signed-out.
            _session.value = signedOutSnapshot(remembered, deviceId)
            return
        }
        // No definitive answer (offline / server error) but a token still exists — restore the
        // session from memory and the cached identity so local work remains usable.
        val current = _session.value
        // The cached identity is read only when nothing is in memory. With a user already loaded,
        // cached stays null and every field below keeps its current value.
        val cached = if (current.user == null) cachedIdentity() else null
        val workspaceId = tokens.workspaceIdBlocking() ?: current.workspaceId
        _session.value = current.copy(
            restored = true, signedIn = true, workspaceId = workspaceId,
            rememberedEmail = remembered,
            deviceId = deviceId, appVersion = APP_VERSION,
            user = current.user ?: cached?.user,
            tenant = current.tenant ?: cached?.tenant,
            role = current.role ?: cached?.role ?: cached?.user?.role,
            permissions = current.permissions.ifEmpty { cached?.permissions?.toSet() ?: emptySet() },
            features = cached?.features ?: current.features,
            timezone = cached?.timezone ?: current.timezone,
            currency = cached?.currency ?: current.currency,
            workspaceName = current.workspaceName ?: cached?.workspaceName ?: cached?.tenant?.name,
        )
        // Callers that pass false have already signalled readiness themselves, which avoids a
        // second sync.
        if (triggerSync && workspaceId != null) {
            runCatching { onWorkspaceReady(false) }
        }
    }

    private fun signedOutSnapshot(remembered: String?, deviceId: String): SessionSnapshot =
        SessionSnapshot(
            restored = true, signedIn = false, rememberedEmail = remembered,
            deviceId = deviceId, appVersion = APP_VERSION,
        )

    /** Writes the live identity (incl. feature projection) for offline restores. */
    private fun cacheIdentity(identity: CachedIdentity) {
        // A serialisation or storage failure here must not fail the sign-in or restore that called
        // it.
        runCatching {
            prefs.edit()
                .putString(K_LAST_IDENTITY, identityJson.encodeToString(CachedIdentity.serializer(), identity))
                .apply()
        }
    }

    private fun cachedIdentity(): CachedIdentity? =
        prefs.getString(K_LAST_IDENTITY, null)?.let {
            runCatching { identityJson.decodeFromString(CachedIdentity.serializer(), it) }.getOrNull()
        }

    private suspend fun resolveWorkspace(tenantId: Long?, userInitiated: Boolean, triggerSync: Boolean = true) {
        val retained = tokens.workspaceIdBlocking()
        // No tenant from the server and no stored workspace. If loading fails or returns no
        // options, `only` is null, so the picker is shown rather than entering an unscoped
        // session.
        if (tenantId == null && retained == null) {
            // Multiple possible workspaces and none chosen yet → select before entering.
            val choice = loadWorkspaces()
            val only = choice.workspaces.singleOrNull()
            if (choice.requiresSelection || only == null) {
                _session.value = _session.value.copy(needsWorkspace = true)
                return
            }
            selectWorkspace(only.id)
            return
        }
        // A stored workspace wins over the tenant from the server. The tenant id is saved only
        // when nothing is stored yet, and it is non-null here because of the check above.
        if (retained == null) tokens.saveWorkspaceIdBlocking(tenantId)
        _session.value = _session.value.copy(workspaceId = retained ?: tenantId, needsWorkspace = false)
        if (triggerSync) runCatching { onWorkspaceReady(userInitiated) }
    }

    override suspend fun loadWorkspaces(): WorkspaceChoice =
        try {
            val resp = api.workspaces()
            val list = resp.workspaces.map {
                WorkspaceOption(id = it.id, name = it.name, plan = it.plan, users = it.users, leads = it.leads)
            }
            val current = resp.current ?: tokens.workspaceIdBlocking()
            // Names are remembered so selectWorkspace can relabel the session without another
            // request.
            resp.workspaces.forEach { workspaceNames[it.id] = it.name }
            WorkspaceChoice(
                workspaces = list, current = current,
                isPlatformAdmin = resp.isPlatformAdmin, requiresSelection = resp.requiresSelection,
            )
        } catch (e: ApiException) {
            WorkspaceChoice(error = e.message ?: "Could not load your workspaces.")
        }

    override suspend fun selectWorkspace(workspaceId: Long) {
        // Read before switching. An id never seen in loadWorkspaces keeps the current label.
        val name = workspaceNames[workspaceId]
        workspaceSelector.select(workspaceId)
        _session.value = _session.value.copy(
            workspaceId = workspaceId, workspaceName = name ?: _session.value.workspaceName, needsWorkspace = false,
        )
        // Refresh the identity for the new workspace scope. It runs to the end even when the
        // snapshot above has already taken the picker (and its scope) off the screen.
        withContext(NonCancellable) { runCatching { restoreInternal(triggerSync = false) } }
    }

    override fun requestWorkspaceChange() {
        _session.value = _session.value.copy(needsWorkspace = true)
    }

    override fun dismissWorkspaceChange() {
        // The picker cannot be dismissed until some workspace is established.
        if (_session.value.workspaceId != null) _session.value = _session.value.copy(needsWorkspace = false)
    }

    override suspend fun login(email: String, password: String, mfaCode: String?, remember: Boolean): LoginOutcome {
        return try {
            val resp = api.login(
                LoginRequest(
                    email = email.trim(),
                    password = password,
                    device = deviceDto,
                    mfaCode = mfaCode?.takeIf { it.isNotBlank() },
                ),
            )
            // Tokens are persisted before any follow-up call below, so those calls are
            // authenticated.
            localStore?.saveSession(resp.accessToken, resp.refreshToken, resp.expiresIn, resp.user.id, resp.tenant?.id, remember)
                ?: tokens.saveTokensBlocking(resp.accessToken, resp.refreshToken, resp.expiresIn)
            prefs.edit().apply { if (remember) putString(K_REMEMBER_EMAIL, email.trim()) else remove(K_REMEMBER_EMAIL) }.apply()
            val tenant = resp.tenant
            _session.value = SessionSnapshot(
                restored = true, signedIn = true,
                user = resp.user, tenant = tenant, role = resp.user.role,
                permissions = resp.permissions.toSet(), features = resp.features,
                rememberedEmail = if (remember) email.trim() else null,
                deviceId = tokens.deviceIdBlocking(),
                timezone = tenant?.timezone ?: "Africa/Nairobi",
                // currency from the login tenant; a missing value is treated as KES.
                currency = tenant?.currency ?: "KES",
                appVersion = APP_VERSION,
                workspaceName = tenant?.name,
            )
            cacheIdentity(
                CachedIdentity(
                    resp.user, resp.tenant, resp.user.role, resp.permissions, resp.features,
                    resp.tenant?.timezone, resp.tenant?.currency, resp.tenant?.name,
                ),
            )
            // Each follow-up step is isolated, so its failure never turns a successful login into
            // a failed outcome. They run to the end even when the signed-in snapshot above has
            // already taken the caller's screen (and its scope) away.
            withContext(NonCancellable) {
                runCatching { onSignedIn() }
                runCatching { registerDevice(null) }
                runCatching { resolveWorkspace(tenant?.id, userInitiated = true) }
                // Refresh /me now that the active workspace is established. Best-effort; an
                // already-entered session stays signed-in.
                if (!_session.value.needsWorkspace) runCatching { restoreInternal(triggerSync = false) }
            }
            LoginOutcome.Success
        } catch (e: ApiException.Unauthorized) {
            // Branch order matters. An MFA flag is checked before invalidCredentials, and an empty
            // code distinguishes a first challenge from a rejected code.
            when {
                // mfaRequired with no code supplied is the ONLY true MFA challenge.
                e.mfaRequired && mfaCode.isNullOrBlank() -> LoginOutcome.MfaRequired
                // mfaRequired WITH a code supplied = the submitted code was wrong/expired.
                e.mfaRequired -> LoginOutcome.InvalidMfaCode
                e.invalidCredentials -> LoginOutcome.InvalidCredentials
                else -> LoginOutcome.Failed(e.message ?: "Sign-in failed")
            }
        } catch (e: ApiException.Validation) {
            LoginOutcome.FieldErrors(e.fields)
        } catch (e: ApiException.ClientTooOld) {
            LoginOutcome.UpdateRequired(e.minClientVersion)
        } catch (e: ApiException.Network) {
            LoginOutcome.Offline
        } catch (e: ApiException.Malformed) {
            LoginOutcome.Incompatible(e.userMessage, e.details)
        } catch (e: ApiException) {
            LoginOutcome.Failed(e.message ?: "Sign-in failed")
        }
    }

    override suspend fun requestPasswordReset(email: String): Boolean {
        // Any failure, including being offline, is discarded, so callers always get true.
        runCatching { api.forgotPassword(email.trim()) } // always neutral
        return true
    }

    override suspend fun registerDevice(geo: GeoPoint?) {
        runCatching { api.registerDevice(DeviceRegisterRequest(device = deviceDto, lat = geo?.lat, lng = geo?.lng)) }
    }

    override suspend fun logout() {
        // The refresh token and device id are read before clearBlocking wipes them. A failed
        // server logout still signs out locally.
        runCatching { api.logout(LogoutRequest(refreshToken = tokens.refreshTokenBlocking(), deviceId = tokens.deviceIdBlocking())) }
        tokens.clearBlocking()
        // Without this, a later offline restore could fill in the previous user's identity.
        prefs.edit().remove(K_LAST_IDENTITY).apply()
        onClearLocal()
        onSignedOut()
        // The remembered email survives logout so the sign-in form can be prefilled.
        _session.value = SessionSnapshot(
            restored = true, signedIn = false, rememberedEmail = prefs.getString(K_REMEMBER_EMAIL, null),
            deviceId = tokens.deviceIdBlocking(), appVersion = APP_VERSION,
        )
    }

    override suspend fun setApiBaseUrl(url: String) {
        val normalised = url.trim().let { if (it.endsWith("/")) it else "$it/" }
        prefs.edit().putString("api_base", normalised).apply()
        localStore?.setApiBaseUrl(normalised)
        _apiBaseUrl.value = normalised
        // Only later calls use the new client. Session state and tokens are left as they are.
        api = apiFactory(normalised)
    }

    override suspend fun setNotificationPrefs(newPrefs: NotificationPrefs) {
        prefs.edit()
            .putBoolean("pref_followups", newPrefs.followUpReminders)
            .putBoolean("pref_digest", newPrefs.overdueDigest)
            .putBoolean("pref_assigned", newPrefs.leadAssigned)
            .putBoolean("pref_sync", newPrefs.syncFailures)
            .apply()
        _notificationPrefs.value = newPrefs
        // Re-register the device after a preference change.
        runCatching { registerDevice(null) }
    }

    override suspend fun clearLocalData(): ClearDataResult {
        val (mutations, media) = pendingCounts()
        // Clearing is refused while any change or media file still waits to sync. Either count
        // above zero blocks it, and nothing is deleted.
        if (mutations > 0 || media > 0) return ClearDataResult.BlockedByPending(mutations, media)
        onClearLocal()
        return ClearDataResult.Cleared
    }

    /** Marks the session signed out while keeping the rest of the snapshot. */
    override fun requireSignIn() {
        val current = _session.value
        // Falls back to the signed-in user's email when none was remembered. User, workspace and
        // tokens are kept, so only signedIn changes.
        val remembered = prefs.getString(K_REMEMBER_EMAIL, null) ?: current.user?.email
        _session.value = current.copy(signedIn = false, rememberedEmail = remembered)
    }

    private companion object {
        const val DEFAULT_API_BASE_URL = "https://backend.example/api/v1/"
        const val APP_VERSION = BuildConfig.VERSION_NAME
        const val K_REMEMBER_EMAIL = "remember_email"
        const val K_LAST_IDENTITY = "identity_cache"
    }
}
