package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of a sync push.
 *
 * Numeric fields are decoded leniently through FlexInt/FlexLong.
 * LenientListSerializer is used for `results` and LenientStringMapSerializer
 * for `idMappings`.
 */
@Serializable
data class SyncPushResponse(
    @Serializable(with = FlexInt::class) val processed: Int = 0,
    @Serializable(with = FlexInt::class) val applied: Int = 0,
    @Serializable(with = FlexInt::class) val conflicts: Int = 0,
    @Serializable(with = FlexInt::class) val rejected: Int = 0,
    @Serializable(with = LenientListSerializer::class) val results: List<MutationResult> = emptyList(),
    @SerialName("id_mappings") @Serializable(with = LenientStringMapSerializer::class) val idMappings: Map<String, String> = emptyMap(),
    @SerialName("new_last_sync_at") @Serializable(with = FlexLong::class) val newLastSyncAt: Long? = null,
    @SerialName("server_time") val serverTime: String? = null,
    @SerialName("duration_ms") @Serializable(with = FlexLong::class) val durationMs: Long? = null,
)
