package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Sync pull response: rows changed since [since], plus paging metadata ([hasMore], [nextCursor])
 * and per-table [counts]. Every field is optional on the wire and parsed leniently.
 */
@Serializable
data class SyncPullResponse(
    @Serializable(with = FlexBool::class) val ok: Boolean = true,
    @Serializable(with = FlexLong::class) val timestamp: Long = 0L,

    @SerialName("server_time") val serverTime: String? = null,
    /** Unix-epoch seconds; lenient parse of numeric strings and other shapes. */
    @Serializable(with = FlexEpochSeconds::class) val since: Long? = null,

    @Serializable(with = LenientSyncPullData::class)
    val data: SyncPullData = SyncPullData(),

    // --- Paging metadata. ---

    @SerialName("has_more") @Serializable(with = FlexBool::class) val hasMore: Boolean = false,
    @SerialName("next_cursor") val nextCursor: String? = null,
    @Serializable(with = LenientTableCountsMapSerializer::class) val counts: Map<String, TableCounts> = emptyMap(),

    /**
     * Not part of the JSON payload; a decoded instance always holds [DropTally.EMPTY].
     */
    @Transient val drops: DropTally = DropTally.EMPTY,
)
