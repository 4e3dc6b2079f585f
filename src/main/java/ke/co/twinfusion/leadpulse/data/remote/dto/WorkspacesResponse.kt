/*
 * Holds a decoded workspace-list reply; every property has a default, so a reply missing any key
 * still decodes.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the reply omits them, current stays null and header falls back to X-Tenant.
 */
@Serializable
data class WorkspacesResponse(
    @Serializable(with = LenientListSerializer::class) val workspaces: List<WorkspaceDto> = emptyList(),
    @Serializable(with = FlexLong::class) val current: Long? = null,
    @SerialName("is_platform_admin") @Serializable(with = FlexBool::class) val isPlatformAdmin: Boolean = false,
    @SerialName("requires_selection") @Serializable(with = FlexBool::class) val requiresSelection: Boolean = false,
    val header: String = "X-Tenant",
)
