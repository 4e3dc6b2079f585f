/*
 * Room DAO for territories that observes rows without deleted_at, sorted case-insensitively by
 * name, upserts reference data, soft-deletes by id and clears the table.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ke.co.twinfusion.leadpulse.data.local.entity.TerritoryEntity

@Dao
interface TerritoryDao {
    @Query("SELECT * FROM territories WHERE deleted_at IS NULL ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<TerritoryEntity>>

    /** Reference data is upserted, never table-replaced. */
    @Upsert suspend fun upsertAll(entities: List<TerritoryEntity>)

    /**
     * Only stamps deleted_at, so observeAll drops these rows while they stay in the table; an
     * empty id list changes nothing.
     */
    @Query("UPDATE territories SET deleted_at = :deletedAt WHERE id IN (:ids)")
    suspend fun softDeleteByIds(ids: List<Long>, deletedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM territories")
    suspend fun clear()
}
