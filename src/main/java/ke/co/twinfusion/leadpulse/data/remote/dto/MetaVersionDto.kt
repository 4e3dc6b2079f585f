package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server version handshake response. Every field is optional with a default,
 * so older responses that omit some of them still deserialize; `server_unix`
 * and `sync` go through lenient serializers.
 */
@Serializable
data class MetaVersionDto(
    val api: String = "1.0",
    val app: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("min_client_version") val minClientVersion: String? = null,
    @SerialName("server_time") val serverTime: String? = null,
    @SerialName("server_unix") @Serializable(FlexLong::class) val serverUnix: Long? = null,
    @Serializable(LenientSyncLimits::class)
    val sync: SyncLimitsDto = SyncLimitsDto(),
)
