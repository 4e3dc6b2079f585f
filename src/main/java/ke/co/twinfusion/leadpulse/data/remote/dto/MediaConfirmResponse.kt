package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result of confirming or polling an uploaded media item. [status] defaults to
 * "uploaded"; the remaining fields are optional.
 */
@Serializable
data class MediaConfirmResponse(
    @SerialName("media_uuid") val mediaUuid: String,
    val status: String = "uploaded",
    val url: String? = null,
    @SerialName("thumb_url") val thumbUrl: String? = null,
    // Size and dimensions use the lenient FlexLong/FlexInt serializers.
    @Serializable(with = FlexLong::class) val size: Long? = null,
    @Serializable(with = FlexInt::class) val width: Int? = null,
    @Serializable(with = FlexInt::class) val height: Int? = null
)
