package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One unresolved disagreement detected during a push reconcile.
 * Record shape:
 *   mutationId   — key of the queued mutation that hit the conflict
 *   table        — table the offending row belongs to
 *   recordLocalId— local id of the offending row
 *   recordUuid   — server-assigned uuid, when known
 *   kind         — conflict kind, "field_conflict" by default
 *   field        — field name when the conflict concerns a single field
 *   serverValue  — what the server had
 *   clientValue  — what our queued op tried to send
 *   serverUpdatedAt — server's updated_at at the moment of the conflict
 *   appliedFields— fields accepted into the local row
 *   resolvedAt   — set once the conflict is resolved; null = unresolved
 */
@Entity(
    tableName = "sync_conflicts",
    indices = [Index(value = ["table"]), Index(value = ["record_local_id"]), Index(value = ["resolved_at"]), Index(value = ["mutationId"])]
)
/**
 * Leave id at 0 on insert so Room assigns one. createdAt is stamped when the object is built, not
 * when the row is written, and copy() keeps it. Room stores appliedFields only through a
 * registered List<String> type converter.
 */
data class SyncConflictEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mutationId: String,
    val table: String,
    @ColumnInfo(name = "record_local_id") val recordLocalId: String,
    val recordUuid: String? = null,
    val kind: String = "field_conflict",
    val field: String? = null,
    val serverValue: String? = null,
    val clientValue: String? = null,
    val serverUpdatedAt: String? = null,
    val appliedFields: List<String> = emptyList(),
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "resolved_at") val resolvedAt: Long? = null,
)
