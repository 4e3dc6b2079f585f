package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for moving a lead to another stage. `occurred_at` is the
 * original capture time.
 */
@Serializable
data class StageChangeRequest(
    @Serializable(with = FlexLong::class)
    @SerialName("stage_id") val stageId: Long,
    @SerialName("lost_reason") val lostReason: String? = null,
    val geo: GeoPoint? = null,
    @SerialName("occurred_at") val occurredAt: String? = null,
)
