package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body naming the user to assign to, with an optional [geo] location.
 * `user_id` is snake_case on the wire.
 */
@Serializable
data class AssignRequest(
    @SerialName("user_id") @Serializable(with = FlexLong::class) val userId: Long,
    val geo: GeoPoint? = null,
)
