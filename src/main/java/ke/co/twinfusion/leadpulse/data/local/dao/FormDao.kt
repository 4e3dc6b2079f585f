/*
 * Room access to the forms table: Flows list live forms, either published only or all, and single
 * forms by id, while sync writes rows in bulk and soft-deletes them by uuid.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FormDao {
    /**
     * status = 'published' is 1 or 0, so DESC lists published forms before drafts, each group by
     * name.
     */
    @Query("SELECT * FROM forms WHERE deleted_at IS NULL ORDER BY status = 'published' DESC, name ASC")
    fun observeAll(): Flow<List<FormEntity>>

    /**
     * Drafts are counted as well as published forms.
     */
    @Query("SELECT COUNT(*) FROM forms WHERE deleted_at IS NULL")
    suspend fun countActive(): Int

    @Query("SELECT * FROM forms WHERE status = 'published' AND deleted_at IS NULL ORDER BY name ASC")
    fun observePublished(): Flow<List<FormEntity>>

    /**
     * Soft-deleted forms are still emitted here and by findById; an unknown id emits null.
     */
    @Query("SELECT * FROM forms WHERE id = :id LIMIT 1")
    fun observeById(id: Long): Flow<FormEntity?>

    @Query("SELECT * FROM forms WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): FormEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<FormEntity>)

    /**
     * Unknown uuids are ignored.
     */
    @Query("UPDATE forms SET deleted_at = :deletedAt WHERE uuid IN (:uuids)")
    suspend fun softDeleteByUuids(uuids: List<String>, deletedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM forms")
    suspend fun clear()
}
