package ke.co.twinfusion.leadpulse.ui.state

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ke.co.twinfusion.leadpulse.domain.model.Features
import ke.co.twinfusion.leadpulse.domain.model.Tenant
import ke.co.twinfusion.leadpulse.domain.model.User

/**
 * Cached snapshot of the signed-in identity: user, tenant, role, permissions,
 * feature flags and workspace settings.
 */
@Serializable
data class CachedIdentity(
    val user: User,
    val tenant: Tenant? = null,
    val role: String? = null,
    val permissions: List<String> = emptyList(),
    val features: Features = Features(),
    val timezone: String? = null,
    val currency: String? = null,
    @SerialName("workspace_name") val workspaceName: String? = null,
)
