package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity

@Dao
interface SyncConflictDao {
    /**
     * Unresolved first, newest first within each group — so the rows the user still has to act
     * on are always at the top of the list.
     */
    @Query("SELECT * FROM sync_conflicts ORDER BY resolved_at IS NOT NULL, created_at DESC LIMIT :limit")
    fun observeAll(limit: Int = 100): Flow<List<SyncConflictEntity>>

    /**
     * Unlike observeAll, this has no limit and skips resolved rows.
     */
    @Query("SELECT * FROM sync_conflicts WHERE resolved_at IS NULL ORDER BY created_at DESC")
    fun observeUnresolved(): Flow<List<SyncConflictEntity>>

    /**
     * Same count as unresolvedCount, but re-emits whenever the table changes.
     */
    @Query("SELECT COUNT(*) FROM sync_conflicts WHERE resolved_at IS NULL")
    fun observeUnresolvedCount(): Flow<Int>

    /** Every conflict recorded against one record, oldest first. */
    @Query("SELECT * FROM sync_conflicts WHERE record_local_id = :localId ORDER BY id")
    fun observeForRecord(localId: String): Flow<List<SyncConflictEntity>>

    /**
     * One-shot read for callers that cannot collect a Flow.
     */
    @Query("SELECT COUNT(*) FROM sync_conflicts WHERE resolved_at IS NULL")
    suspend fun unresolvedCount(): Int

    @Query("SELECT * FROM sync_conflicts WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): SyncConflictEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<SyncConflictEntity>)

    /** Mark one conflict resolved. */
    @Query("UPDATE sync_conflicts SET resolved_at = :now WHERE id = :id")
    suspend fun resolve(id: Long, now: Long = System.currentTimeMillis())

    /** Mark all of a record's unresolved conflicts resolved. */
    @Query("UPDATE sync_conflicts SET resolved_at = :now WHERE record_local_id = :localId AND resolved_at IS NULL")
    suspend fun resolveForRecord(localId: String, now: Long = System.currentTimeMillis())

    /** Re-anchor a rename so its conflict history stays under the record's current id. */
    @Query("""
        UPDATE sync_conflicts SET record_local_id = :to
        WHERE record_local_id = :from
    """)
    /**
     * Run when a record's local id changes, so observeForRecord and resolveForRecord find its
     * history under the new id. Resolved rows move too.
     */
    suspend fun repointRecord(from: String, to: String)

    /**
     * Drops resolved and unresolved conflicts alike.
     */
    @Query("DELETE FROM sync_conflicts")
    suspend fun clear()
}
