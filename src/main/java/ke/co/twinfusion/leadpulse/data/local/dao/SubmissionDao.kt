package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ke.co.twinfusion.leadpulse.data.local.entity.SubmissionEntity

@Dao
interface SubmissionDao {
    /**
     * Newest first, capped at limit (default 100).
     */
    @Query("SELECT * FROM submissions ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 100): Flow<List<SubmissionEntity>>

    /**
     * Counts rows still flagged pending; setPending clears the flag.
     */
    @Query("SELECT COUNT(*) FROM submissions WHERE pendingSync = 1")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM submissions WHERE localId = :localId LIMIT 1")
    suspend fun findByLocalId(localId: String): SubmissionEntity?

    /**
     * A lead's own timeline: every form submission recorded against it, oldest first so the
     * activity log reads chronologically.
     */
    @Query("SELECT * FROM submissions WHERE leadLocalId = :leadLocalId ORDER BY createdAt ASC")
    fun observeForLead(leadLocalId: String): Flow<List<SubmissionEntity>>

    /**
     * Inserts or replaces by primary key, so every column is overwritten.
     */
    @Upsert suspend fun upsert(entity: SubmissionEntity)

    /** Local ids of every row carrying either the given local id or the given uuid. */
    @Query("SELECT localId FROM submissions WHERE localId = :localId OR uuid = :uuid")
    suspend fun identityHolders(localId: String, uuid: String): List<String>

    /**
     * Copy the server-assigned identity onto EVERY row carrying either the local id OR the uuid,
     * so rows held under an older local id for the same record are updated too.
     */
    @Query("""
        UPDATE submissions
        SET serverId = COALESCE(:serverId, serverId), uuid = :uuid, localId = :localId
        WHERE localId = :localId OR uuid = :uuid
    """)
    /**
     * A null serverId keeps the stored serverId (COALESCE). uuid and localId are always written
     * onto each matched row.
     */
    suspend fun applyServerIdentity(localId: String, uuid: String, serverId: Long?)

    /** Point submissions filed under a lead's local id at the lead's uuid. */
    @Query("UPDATE submissions SET leadUuid = :leadUuid WHERE leadLocalId = :leadLocalId")
    suspend fun applyLeadIdentity(leadLocalId: String, leadUuid: String)

    /**
     * Matches the exact local id only. After applyServerIdentity, pass the local id that call
     * wrote.
     */
    @Query("UPDATE submissions SET pendingSync = :pending WHERE localId = :localId")
    suspend fun setPending(localId: String, pending: Boolean)

    /**
     * Re-anchor submissions from [from] (a row that may be removed) onto [to] (the row that survives).
     * Must run before the [from] row is deleted, or the submissions filed under it lose their lead.
     */
    @Query("UPDATE submissions SET leadLocalId = :to WHERE leadLocalId = :from")
    suspend fun repointLead(from: String, to: String)

    /** Drop one submission by its local id. */
    @Query("DELETE FROM submissions WHERE localId = :localId")
    suspend fun deleteByLocalId(localId: String)

    /**
     * Removes every submission, including those still pending.
     */
    @Query("DELETE FROM submissions")
    suspend fun clear()
}
