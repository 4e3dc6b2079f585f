package ke.co.twinfusion.leadpulse.domain.model

import ke.co.twinfusion.leadpulse.data.remote.dto.FlexBool
import ke.co.twinfusion.leadpulse.data.remote.dto.FlexLong
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A sales pipeline; its stages are [PipelineStage]s. */
@Serializable
data class Pipeline(
    @Serializable(with = FlexLong::class) val id: Long,
    val name: String = "",
    @SerialName("is_default") @Serializable(with = FlexBool::class) val isDefault: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
)
