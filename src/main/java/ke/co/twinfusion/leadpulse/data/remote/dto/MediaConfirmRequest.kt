/*
 * Serializable request payload carrying the media UUID under the JSON key media_uuid, plus an
 * optional sha256 value and dimensions.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mediaUuid is required; the other fields default to null, and width and height go through
 * FlexInt.
 */
@Serializable
data class MediaConfirmRequest(
    @SerialName("media_uuid") val mediaUuid: String,
    val sha256: String? = null,
    @Serializable(with = FlexInt::class) val width: Int? = null,
    @Serializable(with = FlexInt::class) val height: Int? = null,
)
