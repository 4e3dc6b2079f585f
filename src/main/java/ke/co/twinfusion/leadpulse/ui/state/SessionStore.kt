package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

import kotlinx.coroutines.flow.StateFlow

interface SessionStore {
    /** The current session. */
    val session: StateFlow<SessionSnapshot>
    val notificationPrefs: StateFlow<NotificationPrefs>
    val apiBaseUrl: StateFlow<String>

    suspend fun restore()
    suspend fun login(email: String, password: String, mfaCode: String? = null, remember: Boolean = true): LoginOutcome
    suspend fun logout()

    /** Asks for a fresh sign-in; does nothing by default. */
    fun requireSignIn() {}

    /** Wipes this device's local data. */
    suspend fun clearLocalData(): ClearDataResult
    suspend fun requestPasswordReset(email: String): Boolean

    suspend fun setNotificationPrefs(prefs: NotificationPrefs)
    suspend fun setApiBaseUrl(url: String)

    /** Register/refresh this device with the backend, with its position if known. */
    suspend fun registerDevice(geo: GeoPoint?)

    /** Workspaces the signed-in rep can move this device to. */
    suspend fun loadWorkspaces(): WorkspaceChoice

    /** Move this device to `workspaceId`. */
    suspend fun selectWorkspace(workspaceId: Long)

    /** Re-open the workspace move prompt. */
    fun requestWorkspaceChange()

    /** Dismiss the workspace move prompt. */
    fun dismissWorkspaceChange()
}
