package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.Serializable

/** One failure returned by the server. */
@Serializable
data class PushErrorDto(
    val code: String = "unknown",
    val message: String = "",
)
