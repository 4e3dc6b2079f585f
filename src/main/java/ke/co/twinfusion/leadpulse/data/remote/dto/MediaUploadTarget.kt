package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Omitted fields default to a PUT request with no extra headers.
 */
@Serializable
data class MediaUploadTarget(
    val url: String,
    val method: String = "PUT",
    /** Decoded leniently into string values via LenientStringMapSerializer. */
    @Serializable(with = LenientStringMapSerializer::class)
    val headers: Map<String, String> = emptyMap(),
)
