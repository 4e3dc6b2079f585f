/*
 * Room DAO for users whose list, single-user Flow and one-shot lookup all skip rows with deletedAt
 * set, with the list sorted case-insensitively by name. Rows are upserted in batches and
 * soft-deleted by uuid.
 */
package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

@Dao
interface UserDao {
    @Query("SELECT * FROM users WHERE deletedAt IS NULL ORDER BY name COLLATE NOCASE")
    fun observeAll(): Flow<List<UserEntity>>

    /**
     * Emits null when no live user has this id, including after that user is soft-deleted.
     */
    @Query("SELECT * FROM users WHERE deletedAt IS NULL AND id = :id LIMIT 1")
    fun observeById(id: Long): Flow<UserEntity?>

    @Query("SELECT * FROM users WHERE deletedAt IS NULL AND id = :id LIMIT 1")
    suspend fun findById(id: Long): UserEntity?

    @Upsert suspend fun upsertAll(entities: List<UserEntity>)

    /**
     * Users are soft-deleted by uuid, whereas lookups use id.
     */
    @Query("UPDATE users SET deletedAt = :deletedAt WHERE uuid IN (:uuids)")
    suspend fun softDeleteByUuids(uuids: List<String>, deletedAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM users")
    suspend fun clear()
}
