/*
 * Carries four integer limits read from snake_case keys, each decoded through FlexInt, with a
 * fixed default used when a key is absent.
 */
package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * For example, a body without max_media_mb yields maxMediaMb = 25, while the keys that are present
 * still decode through FlexInt.
 */
@Serializable
data class MetaLimitsDto(
    @SerialName("max_per_page") @Serializable(with = FlexInt::class) val maxPerPage: Int = 200,
    @SerialName("max_media_mb") @Serializable(with = FlexInt::class) val maxMediaMb: Int = 25,
    @SerialName("rate_limit_api") @Serializable(with = FlexInt::class) val rateLimitApi: Int = 600,
    @SerialName("rate_limit_sync") @Serializable(with = FlexInt::class) val rateLimitSync: Int = 60
)
