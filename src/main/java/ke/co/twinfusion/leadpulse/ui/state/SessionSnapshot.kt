package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.Features
import ke.co.twinfusion.leadpulse.domain.model.Tenant
import ke.co.twinfusion.leadpulse.domain.model.User

/** Who is signed in, with which permissions, on which tenant. */
data class SessionSnapshot(
    val restored: Boolean = false,   // have we read the persisted session yet?
    val signedIn: Boolean = false,
    val user: User? = null,
    val tenant: Tenant? = null,
    val role: String? = null,
    /**
     * Effective permission codes. EMPTY means unknown — treated permissive.
     */
    val permissions: Set<String> = emptySet(),
    val features: Features = Features(),
    val rememberedEmail: String? = null,
    val deviceId: String = "",
    val timezone: String = "Africa/Nairobi",
    val currency: String = "KES",
    val appVersion: String = "",
    /** The workspace this device is currently scoped to. */
    val workspaceId: Long? = null,
    val workspaceName: String? = null,
    /** Set when this device needs to move to another workspace. */
    val needsWorkspace: Boolean = false,
) {
    /** True when the permission is held, or when the permissions are unknown (empty). */
    fun can(permission: String): Boolean = permissions.isEmpty() || permission in permissions

    val workspaceLabel: String? get() = workspaceName ?: tenant?.name
}
