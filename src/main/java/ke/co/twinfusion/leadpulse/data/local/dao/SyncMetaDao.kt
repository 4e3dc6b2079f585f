/*
 * Room DAO for a key-value table of sync metadata that reads one value by key, either once or as a
 * Flow, and upserts or deletes entries. The last sync time is stored as decimal text under
 * "last_sync_at" and parsed back by lastSyncAt.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ke.co.twinfusion.leadpulse.data.local.entity.SyncMetaEntity

@Dao
interface SyncMetaDao {
    /**
     * Returns null both when the key is absent and when its stored value is null.
     */
    @Query("SELECT value FROM sync_meta WHERE `key` = :key LIMIT 1")
    suspend fun get(key: String): String?

    @Query("SELECT value FROM sync_meta WHERE `key` = :key LIMIT 1")
    fun observe(key: String): Flow<String?>

    @Query("SELECT * FROM sync_meta ORDER BY `key`")
    fun observeAll(): Flow<List<SyncMetaEntity>>

    @Upsert suspend fun put(entity: SyncMetaEntity)
    suspend fun put(key: String, value: String?) = put(SyncMetaEntity(key, value))

    suspend fun setLastSyncAt(unixSeconds: Long) = put("last_sync_at", unixSeconds.toString())

    /** Unix seconds; null when no sync time has been recorded or the stored value is not a number. */
    suspend fun lastSyncAt(): Long? = get("last_sync_at")?.toLongOrNull()

    @Query("DELETE FROM sync_meta")
    suspend fun clear()

    /** Drop one watermark. */
    @Query("DELETE FROM sync_meta WHERE `key` = :key")
    suspend fun delete(key: String)
}
