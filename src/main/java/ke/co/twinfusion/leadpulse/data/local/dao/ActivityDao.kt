/*
 * Room access to the activities table: Flow queries feed the lead timeline, the dashboard feed and
 * counters, suspend queries find and write rows, and a set of updates moves identities during
 * sync. Rows are found by uuid, client id or server id, but flags and writes go by local_id. A
 * server identity is taken only if no other row already holds that uuid, and repointLead and
 * applyLeadIdentity change every activity of a lead at once.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ke.co.twinfusion.leadpulse.data.local.entity.ActivityEntity
import kotlinx.coroutines.flow.Flow

/**
 * Local activities form the per-lead timeline.
 */
@Dao
interface ActivityDao {
    /**
     * The timeline is newest first by occurred_at, and soft-deleted activities are hidden.
     */
    @Query("SELECT * FROM activities WHERE lead_local_id = :leadLocalId AND deleted_at IS NULL ORDER BY occurred_at DESC")
    fun observeForLead(leadLocalId: String): Flow<List<ActivityEntity>>

    /** Most recent activities for the dashboard feed. */
    @Query("SELECT * FROM activities WHERE deleted_at IS NULL ORDER BY occurred_at DESC LIMIT :limit")
    fun observeRecent(limit: Int = 50): Flow<List<ActivityEntity>>

    /** Count of activities created at or after [sinceEpochMillis]. */
    @Query("SELECT COUNT(*) FROM activities WHERE created_at >= :sinceEpochMillis AND deleted_at IS NULL")
    fun observeCountSince(sinceEpochMillis: Long): Flow<Int>

    /**
     * Soft-deleted rows are not excluded here, so one that is still flagged pending is counted.
     */
    @Query("SELECT COUNT(*) FROM activities WHERE pending_sync = 1")
    fun observePendingCount(): Flow<Int>

    /**
     * Matches uuid, client_id or server_id read as text, never local_id; with several matches and
     * no ORDER BY, which row comes back is not fixed.
     */
    @Query("SELECT * FROM activities WHERE uuid = :key OR client_id = :key OR CAST(server_id AS TEXT) = :key LIMIT 1")
    suspend fun findByKey(key: String): ActivityEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ActivityEntity)

    @Update
    suspend fun update(entity: ActivityEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<ActivityEntity>)

    @Query("UPDATE activities SET pending_sync = :pending WHERE local_id = :localId")
    suspend fun setPending(localId: String, pending: Boolean)

    @Query("UPDATE activities SET lead_local_id = :to WHERE lead_local_id = :from")
    suspend fun repointLead(from: String, to: String)

    /**
     * Null arguments overwrite the stored lead ids because there is no COALESCE, and every
     * activity of the lead loses its pending flag.
     */
    @Query("UPDATE activities SET lead_uuid = :leadUuid, lead_server_id = :leadServerId, pending_sync = 0 WHERE lead_local_id = :leadLocalId")
    suspend fun applyLeadIdentity(leadLocalId: String, leadUuid: String?, leadServerId: Long?)

    @Query("DELETE FROM activities WHERE local_id = :localId")
    suspend fun deleteByLocalId(localId: String)

    /**
     * If another row already holds uuid, nothing changes and this row stays pending; a null
     * serverId keeps the old server_id.
     */
    @Query("""
        UPDATE activities
        SET uuid = :uuid, server_id = COALESCE(:serverId, server_id), pending_sync = 0
        WHERE local_id = :localId
          AND NOT EXISTS (SELECT 1 FROM activities WHERE uuid = :uuid AND local_id != :localId)
    """)
    suspend fun applyServerIdentity(localId: String, uuid: String, serverId: Long?)

    @Query("SELECT local_id FROM activities WHERE uuid = :uuid LIMIT 1")
    suspend fun localIdForUuid(uuid: String): String?

    @Query("SELECT local_id FROM activities WHERE local_id = :localId OR uuid = :uuid")
    suspend fun identityHolders(localId: String, uuid: String): List<String>

    /**
     * The row stays, and findByKey still returns it; softDeleteByUuids below leaves pending_sync
     * as it is.
     */
    @Query("UPDATE activities SET deleted_at = :deletedAt, pending_sync = 0 WHERE local_id = :localId")
    suspend fun softDelete(localId: String, deletedAt: Long = System.currentTimeMillis())

    @Query("UPDATE activities SET deleted_at = :deletedAt WHERE uuid IN (:uuids)")
    suspend fun softDeleteByUuids(uuids: List<String>, deletedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM activities")
    suspend fun clear()
}
