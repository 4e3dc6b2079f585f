/*
 * Room access to the follow_ups table, shaped like the activity DAO: Flow queries group pending
 * follow-ups by due time relative to an instant the caller passes, per lead, per day range and by
 * completion, while suspend queries look rows up and rewrite identities during sync. The instants
 * are bound once when a Flow is created, and Room re-runs the query only when the table changes. A
 * follow-up therefore does not turn overdue by the clock alone.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FollowUpDao {
    /**
     * With from equal to now, a pending follow-up due exactly at that instant, say 1000, appears
     * both here and in observeOverdue.
     */
    @Query("SELECT * FROM follow_ups WHERE deleted_at IS NULL AND status = 'pending' AND due_at >= :from ORDER BY due_at ASC")
    fun observeUpcoming(from: Long): Flow<List<FollowUpEntity>>

    @Query("SELECT * FROM follow_ups WHERE status = 'pending' AND due_at <= :now AND deleted_at IS NULL ORDER BY due_at ASC")
    fun observeOverdue(now: Long): Flow<List<FollowUpEntity>>

    @Query("SELECT COUNT(*) FROM follow_ups WHERE status = 'pending' AND due_at <= :now AND deleted_at IS NULL")
    fun observeOverdueCount(now: Long): Flow<Int>

    /**
     * All statuses appear here, latest due first.
     */
    @Query("SELECT * FROM follow_ups WHERE lead_local_id = :leadLocalId AND deleted_at IS NULL ORDER BY due_at DESC")
    fun observeForLead(leadLocalId: String): Flow<List<FollowUpEntity>>

    /**
     * Both bounds are inclusive and status is not filtered, so done follow-ups show too; passing
     * the next midnight as dayEnd would also pull in items due at that instant.
     */
    @Query("""
        SELECT * FROM follow_ups
        WHERE deleted_at IS NULL AND due_at BETWEEN :dayStart AND :dayEnd
        ORDER BY due_at ASC
    """)
    fun observeDueBetween(dayStart: Long, dayEnd: Long): Flow<List<FollowUpEntity>>

    @Query("SELECT * FROM follow_ups WHERE deleted_at IS NULL ORDER BY due_at ASC")
    fun observeAll(): Flow<List<FollowUpEntity>>

    // Completed follow-ups, most recently done first.
    @Query("SELECT * FROM follow_ups WHERE deleted_at IS NULL AND status = 'done' ORDER BY completed_at DESC, updated_at DESC LIMIT :limit")
    fun observeDone(limit: Int = 100): Flow<List<FollowUpEntity>>

    /**
     * Unlike observeByKey, local_id is not matched here.
     */
    @Query("SELECT * FROM follow_ups WHERE uuid = :key OR client_id = :key OR CAST(server_id AS TEXT) = :key LIMIT 1")
    suspend fun findByKey(key: String): FollowUpEntity?

    @Query("SELECT COUNT(*) FROM follow_ups WHERE pending_sync = 1")
    fun observePendingCount(): Flow<Int>

    /** Observe a follow-up by its local id, uuid or server id. */
    @Query("SELECT * FROM follow_ups WHERE local_id = :key OR uuid = :key OR CAST(server_id AS TEXT) = :key LIMIT 1")
    fun observeByKey(key: String): Flow<FollowUpEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: FollowUpEntity)

    @Update
    suspend fun update(entity: FollowUpEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<FollowUpEntity>)

    @Query("UPDATE follow_ups SET pending_sync = :pending WHERE local_id = :localId")
    suspend fun setPending(localId: String, pending: Boolean)

    @Query("UPDATE follow_ups SET lead_local_id = :to WHERE lead_local_id = :from")
    suspend fun repointLead(from: String, to: String)

    /**
     * Null arguments overwrite the stored lead ids, and every follow-up of the lead loses its
     * pending flag.
     */
    @Query("UPDATE follow_ups SET lead_uuid = :leadUuid, lead_server_id = :leadServerId, pending_sync = 0 WHERE lead_local_id = :leadLocalId")
    suspend fun applyLeadIdentity(leadLocalId: String, leadUuid: String?, leadServerId: Long?)

    @Query("DELETE FROM follow_ups WHERE local_id = :localId")
    suspend fun deleteByLocalId(localId: String)

    /**
     * The NOT EXISTS guard leaves the row unchanged, and still pending, when another row owns
     * uuid; the suspend call returns nothing to show that, so localIdForUuid can tell who holds
     * it.
     */
    @Query("""
        UPDATE follow_ups
        SET uuid = :uuid, server_id = COALESCE(:serverId, server_id), pending_sync = 0
        WHERE local_id = :localId
          AND NOT EXISTS (SELECT 1 FROM follow_ups WHERE uuid = :uuid AND local_id != :localId)
    """)
    suspend fun applyServerIdentity(localId: String, uuid: String, serverId: Long?)

    @Query("SELECT local_id FROM follow_ups WHERE uuid = :uuid LIMIT 1")
    suspend fun localIdForUuid(uuid: String): String?

    @Query("SELECT local_id FROM follow_ups WHERE local_id = :localId OR uuid = :uuid")
    suspend fun identityHolders(localId: String, uuid: String): List<String>

    /**
     * This clears pending_sync, while softDeleteByUuids below keeps it.
     */
    @Query("UPDATE follow_ups SET deleted_at = :deletedAt, pending_sync = 0 WHERE local_id = :localId")
    suspend fun softDelete(localId: String, deletedAt: Long = System.currentTimeMillis())

    @Query("UPDATE follow_ups SET deleted_at = :deletedAt WHERE uuid IN (:uuids)")
    suspend fun softDeleteByUuids(uuids: List<String>, deletedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM follow_ups")
    suspend fun clear()
}
