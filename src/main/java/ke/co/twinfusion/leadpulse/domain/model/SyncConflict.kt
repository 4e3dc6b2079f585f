package ke.co.twinfusion.leadpulse.domain.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One field whose server and client values differed. */
@Serializable
data class SyncConflict(
    val field: String,
    @SerialName("server_value") val serverValue: String? = null,
    @SerialName("client_value") val clientValue: String? = null,
    @SerialName("server_updated_at") val serverUpdatedAt: String? = null,
)
