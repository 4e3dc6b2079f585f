/*
 * Defines the Room table of form submissions, keyed by a local string id so that a row can exist
 * before any uuid or serverId is set. Both of those columns carry unique indexes. SQLite treats
 * NULLs as distinct in a unique index, so many rows with null values can coexist. The descending
 * createdAt index matches newest-first ordering, and the pendingSync index lets rows be filtered
 * on that flag. Room can store the JsonObject and GeoPoint columns only through type converters.
 */
package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import kotlinx.serialization.json.JsonObject

/**
 * Room entity for a form submission.
 *
 * `answers` and `core` hold the form data as JsonObject; `geo` holds the
 * captured location as GeoPoint.
 */
@Entity(
    tableName = "submissions",
    indices = [
        Index(value = ["uuid"], unique = true),
        Index(value = ["serverId"], unique = true),
        Index(value = ["formId"]),
        Index(value = ["leadUuid"]),
        Index(value = ["createdAt"], orders = [Index.Order.DESC]),
        Index(value = ["pendingSync"]),
    ],
)
/**
 * New instances start with status "pending" and pendingSync true. createdAt and localUpdatedAt
 * each read the clock separately at construction, so they may differ by a millisecond. copy()
 * keeps the existing values unless new ones are passed.
 */
data class SubmissionEntity(
    @PrimaryKey
    @ColumnInfo(name = "localId")
    val localId: String,

    @ColumnInfo(name = "uuid")
    val uuid: String? = null,

    @ColumnInfo(name = "serverId")
    val serverId: Long? = null,

    @ColumnInfo(name = "clientId")
    val clientId: String? = null,

    @ColumnInfo(name = "formId")
    val formId: Long,

    @ColumnInfo(name = "formVersion")
    val formVersion: Int = 1,

    /** Local id of the linked lead, if any. */
    @ColumnInfo(name = "leadLocalId")
    val leadLocalId: String? = null,

    /** Uuid of the linked lead, if any. */
    @ColumnInfo(name = "leadUuid")
    val leadUuid: String? = null,

    @ColumnInfo(name = "answers")
    val answers: JsonObject? = null,

    @ColumnInfo(name = "core")
    val core: JsonObject? = null,

    @ColumnInfo(name = "geo")
    val geo: GeoPoint? = null,

    @ColumnInfo(name = "consent")
    val consent: Boolean = false,

    @ColumnInfo(name = "status")
    val status: String = "pending",

    @ColumnInfo(name = "occurredAt")
    val occurredAt: Long? = null,

    @ColumnInfo(name = "deviceId")
    val deviceId: String? = null,

    @ColumnInfo(name = "createdAt")
    val createdAt: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "updatedAt")
    val updatedAt: Long? = null,

    @ColumnInfo(name = "deletedAt")
    val deletedAt: Long? = null,

    @ColumnInfo(name = "pendingSync")
    val pendingSync: Boolean = true,

    @ColumnInfo(name = "localUpdatedAt")
    val localUpdatedAt: Long = System.currentTimeMillis(),
)
