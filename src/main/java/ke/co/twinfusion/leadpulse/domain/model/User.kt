package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user of the workspace: the signed-in agent or a colleague. */
@Serializable
data class User(
    @Serializable(with = FlexLong::class) val id: Long,
    val uuid: String? = null,
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
    val role: String = "field_agent",
    @SerialName("job_title") val jobTitle: String? = null,
    val avatar: String? = null,
    val status: String? = null,
    val timezone: String? = null,
    val locale: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
)
