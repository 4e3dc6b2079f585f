package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Locally stored pipeline.
 */
@Entity(tableName = "pipelines")
data class PipelineEntity(
    @PrimaryKey val id: Long,
    val name: String = "",
    @ColumnInfo(name = "is_default") val isDefault: Boolean = false,
    val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null
)
