package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for a pipeline stage.
 *
 * [kind] defaults to `open`; [key] is optional. Display order is kept in
 * [position].
 */
@Entity(tableName = "pipeline_stages")
data class PipelineStageEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "pipeline_id") val pipelineId: Long,
    val name: String = "",
    val key: String? = null,
    val kind: String = "open",
    val statusMap: String? = null,
    val color: String? = null,
    val position: Int = 0,
    val probability: Int? = null,
    val slaHours: Int? = null,
    val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,
)
