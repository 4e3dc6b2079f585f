/*
 * Request body for completing a follow-up, serialized with kotlinx.serialization; every field has
 * a default, so callers may omit any of them.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/**
 * logActivity is serialized under the key log_activity through FlexBool, and defaults to true when
 * not given.
 */
@Serializable
data class FollowUpCompleteRequest(
    val outcome: String? = null,
    val notes: String? = null,
    val geo: GeoPoint? = null,
    @SerialName("log_activity")
    @Serializable(with = FlexBool::class)
    val logActivity: Boolean = true,
)
