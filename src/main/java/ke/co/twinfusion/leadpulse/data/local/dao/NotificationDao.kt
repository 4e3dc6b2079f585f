package ke.co.twinfusion.leadpulse.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ke.co.twinfusion.leadpulse.data.local.entity.NotificationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {
    /**
     * Read and unread notifications are returned together, newest first, 100 by default.
     */
    @Query("SELECT * FROM notifications ORDER BY createdAt DESC LIMIT :limit")
    fun observeAll(limit: Int = 100): Flow<List<NotificationEntity>>

    @Query("SELECT COUNT(*) FROM notifications WHERE readAt IS NULL")
    fun observeUnreadCount(): Flow<Int>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<NotificationEntity>)

    /**
     * An unknown id changes nothing. An already-read notification gets its readAt overwritten.
     */
    @Query("UPDATE notifications SET readAt = :readAt WHERE id = :id")
    suspend fun markRead(id: Long, readAt: Long = System.currentTimeMillis())

    /**
     * Only unread rows are touched, so earlier readAt values are kept.
     */
    @Query("UPDATE notifications SET readAt = :readAt WHERE readAt IS NULL")
    suspend fun markAllRead(readAt: Long = System.currentTimeMillis())

    @Query("DELETE FROM notifications")
    suspend fun clear()
}
