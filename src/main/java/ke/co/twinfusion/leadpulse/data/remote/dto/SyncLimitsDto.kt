package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sync limits the server hands the client. Each field falls back to its
 * default when the server leaves it out.
 */
@Serializable
data class SyncLimitsDto(
    @Serializable(with = FlexInt::class) @SerialName("pull_page") val pullPage: Int = 500,
    @Serializable(with = FlexInt::class) @SerialName("max_mutations") val maxMutations: Int = 200,
    @Serializable(with = FlexLong::class) @SerialName("max_bytes") val maxBytes: Long = 2097152L,
    @Serializable(with = FlexLong::class) @SerialName("clock_skew_s") val clockSkewSeconds: Long = 300L,
)
