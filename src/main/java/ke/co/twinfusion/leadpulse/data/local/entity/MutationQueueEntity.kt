package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus

/**
 * Queued mutation record.
 */
@Entity(tableName = "mutation_queue")
data class MutationQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    @ColumnInfo(name = "mutation_id") val mutationId: String,

    val table: String,

    val action: String,

    @ColumnInfo(name = "record_uuid") val recordUuid: String? = null,
    val clientId: String? = null,
    @ColumnInfo(name = "record_local_id") val recordLocalId: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,

    val baseUpdatedAt: String? = null,

    @ColumnInfo(name = "timestamp_iso") val timestampIso: String,

    val createdAt: Long = System.currentTimeMillis(),
    val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
    @ColumnInfo(name = "last_attempt_at") val lastAttemptAt: Long? = null,
    val state: MutationStatus = MutationStatus.PENDING
)
