package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Territory with its polygon, bounding box, center and assigned agents. */
@Entity(tableName = "territories")
data class TerritoryEntity(
    @PrimaryKey val id: Long,
    val name: String = "",
    val color: String? = null,
    val polygonJson: String? = null,
    val bboxJson: String? = null,
    val centerLat: Double? = null,
    val centerLng: Double? = null,
    val managerId: Long? = null,
    val agentIds: List<Long> = emptyList(),
    val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,
)
