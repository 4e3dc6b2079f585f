package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import kotlinx.coroutines.flow.Flow

/**
 * Media upload queue access.
 */
@Dao
interface MediaDao {

    /**
     * deleted_at is not filtered here or in the other observe queries, so soft-deleted media
     * still show.
     */
    @Query("SELECT * FROM media_uploads WHERE lead_local_id = :leadLocalId ORDER BY created_at DESC")
    fun observeForLead(leadLocalId: String): Flow<List<MediaEntity>>

    @Query("SELECT * FROM media_uploads ORDER BY created_at DESC LIMIT :limit")
    fun observeRecent(limit: Int = 300): Flow<List<MediaEntity>>

    @Query("SELECT * FROM media_uploads WHERE submission_local_id = :submissionLocalId ORDER BY created_at DESC")
    fun observeForSubmission(submissionLocalId: String): Flow<List<MediaEntity>>

    @Query("SELECT * FROM media_uploads WHERE activity_local_id = :activityLocalId ORDER BY created_at DESC")
    fun observeForActivity(activityLocalId: String): Flow<List<MediaEntity>>

    /**
     * These states are compared by name, so MediaUploadState must be stored as its name.
     * Soft-deleted rows are counted as well.
     */
    @Query("SELECT COUNT(*) FROM media_uploads WHERE upload_state IN ('LOCAL','PRESIGNED','UPLOADED')")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM media_uploads WHERE upload_state = 'FAILED' ORDER BY updated_at DESC")
    fun observeFailed(): Flow<List<MediaEntity>>

    /**
     * A row is picked only while LOCAL, PRESIGNED, UPLOADED or FAILED, not soft-deleted, and with
     * next_attempt_at already reached. The oldest row goes first. A NULL next_attempt_at makes the
     * comparison NULL, so that row is never picked.
     */
    @Query("""
        SELECT * FROM media_uploads
        WHERE upload_state IN ('LOCAL','PRESIGNED','UPLOADED','FAILED')
          AND next_attempt_at <= :now
          AND deleted_at IS NULL
        ORDER BY created_at ASC
        LIMIT :limit
    """)
    suspend fun pendingUploads(now: Long = System.currentTimeMillis(), limit: Int = 20): List<MediaEntity>

    @Query("SELECT * FROM media_uploads WHERE local_id = :localId LIMIT 1")
    suspend fun findByLocalId(localId: String): MediaEntity?

    @Query("SELECT * FROM media_uploads WHERE client_id = :clientId LIMIT 1")
    suspend fun findByClientId(clientId: String): MediaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MediaEntity)

    @Update
    suspend fun update(entity: MediaEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<MediaEntity>)

    @Query("SELECT COUNT(*) FROM media_uploads WHERE upload_state IN ('LOCAL','PRESIGNED','UPLOADED')")
    suspend fun pendingCount(): Int

    @Query("UPDATE media_uploads SET lead_local_id = :to WHERE lead_local_id = :from")
    suspend fun repointLead(from: String, to: String)

    @Query("UPDATE media_uploads SET submission_local_id = :to WHERE submission_local_id = :from")
    suspend fun repointSubmission(from: String, to: String)

    @Query("UPDATE media_uploads SET activity_local_id = :to WHERE activity_local_id = :from")
    suspend fun repointActivity(from: String, to: String)

    /**
     * Once the lead has an identity, every media row of that lead goes back to LOCAL with no
     * error and next_attempt_at 0, whatever its state was. That makes them eligible at once.
     */
    @Query("UPDATE media_uploads SET lead_uuid = :leadUuid, lead_server_id = :leadServerId, upload_state = 'LOCAL', last_error = '', next_attempt_at = 0 WHERE lead_local_id = :leadLocalId")
    suspend fun applyLeadIdentity(leadLocalId: String, leadUuid: String?, leadServerId: Long?)

    /**
     * This resets upload state the same way as applyLeadIdentity, keyed on the activity's local
     * id.
     */
    @Query("UPDATE media_uploads SET activity_uuid = :activityUuid, activity_server_id = :activityServerId, upload_state = 'LOCAL', last_error = '', next_attempt_at = 0 WHERE activity_local_id = :activityLocalId")
    suspend fun applyActivityIdentity(activityLocalId: String, activityUuid: String?, activityServerId: Long?)

    /**
     * An empty clientIds list updates nothing.
     */
    @Query("UPDATE media_uploads SET lead_local_id = :leadLocalId WHERE client_id IN (:clientIds)")
    suspend fun attachToLead(clientIds: List<String>, leadLocalId: String)

    /**
     * Only deleted_at and updated_at change. The row stays and is excluded only by pendingUploads.
     */
    @Query("UPDATE media_uploads SET deleted_at = :deletedAt, updated_at = :deletedAt WHERE local_id = :localId")
    suspend fun softDelete(localId: String, deletedAt: Long = System.currentTimeMillis())

    /**
     * Passing a null nextAttemptAt stores NULL, which keeps the row out of pendingUploads.
     */
    @Query("UPDATE media_uploads SET upload_state = :state, attempts = :attempts, last_error = :error, next_attempt_at = :nextAttemptAt, updated_at = :now WHERE local_id = :localId")
    suspend fun setUploadState(
        localId: String,
        state: MediaUploadState,
        attempts: Int,
        error: String?,
        nextAttemptAt: Long?,
        now: Long = System.currentTimeMillis(),
    )

    @Query("DELETE FROM media_uploads")
    suspend fun clear()
}
