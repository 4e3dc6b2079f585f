package ke.co.twinfusion.leadpulse.data.remote.dto

import ke.co.twinfusion.leadpulse.data.remote.ApiConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sync limits the server hands the client. Each field falls back to its
 * default when the server leaves it out.
 */
@Serializable
data class SyncLimitsDto(
    @Serializable(with = FlexInt::class) @SerialName("pull_page") val pullPage: Int = ApiConfig.PULL_PAGE_LIMIT,
    @Serializable(with = FlexInt::class) @SerialName("max_mutations") val maxMutations: Int = ApiConfig.PUSH_MAX_MUTATIONS,
    @Serializable(with = FlexLong::class) @SerialName("max_bytes") val maxBytes: Long = ApiConfig.PUSH_MAX_BYTES.toLong(),
    @Serializable(with = FlexLong::class) @SerialName("clock_skew_s") val clockSkewSeconds: Long = ApiConfig.CLOCK_SKEW_SECONDS,
)
