/*
 * Room access to the leads table, the cache behind lead lists, the map, duplicate checks and sync.
 * Lists share one ranking: leads with no reference come first, then numeric references highest
 * first, then the latest update. Rows are found by uuid, client id or server id, while flags and
 * writes go by local_id. replaceAll swaps the whole cache in one transaction.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import kotlinx.coroutines.flow.Flow

/**
 * Local leads.
 */
@Dao
interface LeadDao {
    /**
     * A null filter or an empty query turns that condition off. For example, the references '',
     * '10', '9' and 'ABC' come out as '', '10', '9', 'ABC': '' sorts first, and non-numeric
     * references count as 0, with ties broken by updated_at and then created_at. GLOB '[0-9]*'
     * checks only the first character, so '12a' ranks as 12.
     */
    @Query("""
        SELECT * FROM leads
        WHERE deleted_at IS NULL
          AND (:assignedTo IS NULL OR assigned_to = :assignedTo)
          AND (:stageId IS NULL OR stage_id = :stageId)
          AND (:status IS NULL OR status = :status)
          AND (:query = '' OR name LIKE '%' || :query || '%'
               OR company LIKE '%' || :query || '%'
               OR email LIKE '%' || :query || '%'
               OR phone LIKE '%' || :query || '%')
        ORDER BY CASE WHEN reference = '' THEN 1 ELSE 0 END DESC,
                 CASE WHEN reference GLOB '[0-9]*' THEN CAST(reference AS INTEGER) ELSE 0 END DESC,
                 updated_at DESC, created_at DESC LIMIT :limit
    """)
    /**
     * The limit is applied after ranking, so by default this returns at most 500 leads from the
     * top of that order.
     */
    fun observeFiltered(
        assignedTo: Long? = null,
        stageId: Long? = null,
        status: String? = null,
        query: String = "",
        limit: Int = 500,
    ): Flow<List<LeadEntity>>

    /**
     * local_id is not matched, and soft-deleted leads are returned too.
     */
    @Query("SELECT * FROM leads WHERE uuid = :key OR client_id = :key OR CAST(server_id AS TEXT) = :key LIMIT 1")
    suspend fun findByKey(key: String): LeadEntity?

    /** Distinct non-empty sources across all leads. */
    @Query("SELECT DISTINCT source FROM leads WHERE source != '' AND deleted_at IS NULL ORDER BY source ASC")
    fun observeSources(): Flow<List<String>>

    /** Raw `tags` JSON blobs of live leads. */
    @Query("SELECT tags FROM leads WHERE tags != '' AND deleted_at IS NULL")
    fun observeTagBlobs(): Flow<List<String>>

    /**
     * This uses the same ranking as observeFiltered with no filters, so leads past the first 1000
     * are not checked.
     */
    @Query("SELECT * FROM leads WHERE deleted_at IS NULL ORDER BY CASE WHEN reference = '' THEN 1 ELSE 0 END DESC, CASE WHEN reference GLOB '[0-9]*' THEN CAST(reference AS INTEGER) ELSE 0 END DESC, updated_at DESC, created_at DESC LIMIT :limit")
    suspend fun findAllForDuplicateCheck(limit: Int = 1000): List<LeadEntity>

    @Query("SELECT * FROM leads WHERE uuid = :uuid LIMIT 1")
    suspend fun findByUuid(uuid: String): LeadEntity?

    @Query("SELECT * FROM leads WHERE client_id = :clientId LIMIT 1")
    suspend fun findByClientId(clientId: String): LeadEntity?

    @Query("SELECT * FROM leads WHERE server_id = :serverId LIMIT 1")
    suspend fun findByServerId(serverId: Long): LeadEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: LeadEntity)

    @Update
    suspend fun update(entity: LeadEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<LeadEntity>)

    /**
     * Replace the whole local cache with [entities]: every row is cleared first,
     * then the given leads are inserted.
     */
    @Transaction
    suspend fun replaceAll(entities: List<LeadEntity>) {
        // Clearing first drops every row not in entities, pending ones included; @Transaction
        // rolls the clear back if the insert fails.
        clear()
        // With REPLACE, a later entry with the same key wins over an earlier one in the list.
        upsertAll(entities)
    }

    @Query("SELECT * FROM leads WHERE assigned_to = :userId AND deleted_at IS NULL ORDER BY updated_at DESC LIMIT :limit")
    fun observeAssignedTo(userId: Long, limit: Int = 20): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads WHERE deleted_at IS NULL ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<LeadEntity>>

    @Query("SELECT COUNT(*) FROM leads WHERE deleted_at IS NULL")
    fun observeCount(): Flow<Int>

    /**
     * Soft-deleted rows are not excluded from this count.
     */
    @Query("SELECT COUNT(*) FROM leads WHERE pending_sync = 1")
    fun observePendingCount(): Flow<Int>

    /** Leads with a location inside the given viewport rectangle. */
    @Query("""
        SELECT * FROM leads
        WHERE deleted_at IS NULL
          AND lat IS NOT NULL AND lng IS NOT NULL
          AND lat BETWEEN :minLat AND :maxLat
          AND lng BETWEEN :minLng AND :maxLng
    """)
    /**
     * Bounds are inclusive; when minLng is above maxLng, as for a viewport across the
     * antimeridian, nothing matches.
     */
    fun observeInBounds(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double): Flow<List<LeadEntity>>

    @Query("SELECT * FROM leads WHERE uuid = :key OR client_id = :key OR CAST(server_id AS TEXT) = :key LIMIT 1")
    fun observeByKey(key: String): Flow<LeadEntity?>

    /**
     * Returns null when no lead holds uuid; soft-deleted leads still count.
     */
    @Query("SELECT local_id FROM leads WHERE uuid = :uuid LIMIT 1")
    suspend fun localIdForUuid(uuid: String): String?

    @Query("UPDATE leads SET pending_sync = :pending WHERE local_id = :localId")
    suspend fun setPending(localId: String, pending: Boolean)

    /**
     * Adopt the canonical server identity minted by a successful push. This also
     * clears the pending flag.
     */
    @Query("UPDATE leads SET uuid = :uuid, server_id = COALESCE(:serverId, server_id), reference = COALESCE(:reference, reference), pending_sync = 0 WHERE local_id = :localId")
    suspend fun applyServerIdentity(localId: String, uuid: String, serverId: Long?, reference: String?)

    /** Find local rows already holding any supplied identity. */
    @Query("SELECT local_id FROM leads WHERE local_id = :localId OR uuid = :uuid")
    suspend fun identityHolders(localId: String, uuid: String): List<String>

    @Query("DELETE FROM leads WHERE local_id = :localId")
    suspend fun deleteByLocalId(localId: String)

    /**
     * This also clears pending_sync, unlike softDeleteByUuids.
     */
    @Query("UPDATE leads SET deleted_at = :deletedAt, pending_sync = 0 WHERE local_id = :localId")
    suspend fun softDelete(localId: String, deletedAt: Long = System.currentTimeMillis())

    @Query("UPDATE leads SET deleted_at = :deletedAt WHERE uuid IN (:uuids)")
    suspend fun softDeleteByUuids(uuids: List<String>, deletedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM leads")
    suspend fun clear()
}
