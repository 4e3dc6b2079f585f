package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.json.JsonObject

/** Locally stored form definition; [schema] holds the form's fields as JSON. */
@Entity(tableName = "forms")
data class FormEntity(
    @PrimaryKey val id: Long,
    val uuid: String? = null,
    val name: String = "",
    val slug: String? = null,
    val description: String? = null,
    val category: String? = null,
    val icon: String? = null,
    val color: String? = null,
    val version: Int = 1,
    val status: String = "draft",
    val pipelineId: Long? = null,
    val captureGps: Boolean = true,
    val requireGps: Boolean = false,
    val allowManualPin: Boolean = true,
    val publicEnabled: Boolean = false,
    val consentText: String? = null,
    val successMessage: String? = null,
    val defaultTags: List<String> = emptyList(),
    val submissionsCount: Int = 0,
    val schema: JsonObject? = null,
    val publishedAt: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    @ColumnInfo(name = "deleted_at") val deletedAt: Long? = null,
)
