/*
 * Declares the app's Room database over fourteen entity tables and hands out one shared instance
 * per process. Callers get the instance through get, which builds it on first use, and then reach
 * each table group through its DAO accessor. clearAllData empties every table through those same
 * DAOs.
 */
package ke.co.twinfusion.leadpulse.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.withTransaction
import ke.co.twinfusion.leadpulse.data.local.dao.ActivityDao
import ke.co.twinfusion.leadpulse.data.local.dao.FollowUpDao
import ke.co.twinfusion.leadpulse.data.local.dao.FormDao
import ke.co.twinfusion.leadpulse.data.local.dao.LeadDao
import ke.co.twinfusion.leadpulse.data.local.dao.MediaDao
import ke.co.twinfusion.leadpulse.data.local.dao.MutationQueueDao
import ke.co.twinfusion.leadpulse.data.local.dao.NotificationDao
import ke.co.twinfusion.leadpulse.data.local.dao.PipelineDao
import ke.co.twinfusion.leadpulse.data.local.dao.SubmissionDao
import ke.co.twinfusion.leadpulse.data.local.dao.SyncConflictDao
import ke.co.twinfusion.leadpulse.data.local.dao.SyncMetaDao
import ke.co.twinfusion.leadpulse.data.local.dao.TerritoryDao
import ke.co.twinfusion.leadpulse.data.local.dao.UserDao
import ke.co.twinfusion.leadpulse.data.local.entity.ActivityEntity
import ke.co.twinfusion.leadpulse.data.local.entity.FollowUpEntity
import ke.co.twinfusion.leadpulse.data.local.entity.FormEntity
import ke.co.twinfusion.leadpulse.data.local.entity.LeadEntity
import ke.co.twinfusion.leadpulse.data.local.entity.MediaEntity
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.local.entity.NotificationEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineEntity
import ke.co.twinfusion.leadpulse.data.local.entity.PipelineStageEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SubmissionEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SyncConflictEntity
import ke.co.twinfusion.leadpulse.data.local.entity.SyncMetaEntity
import ke.co.twinfusion.leadpulse.data.local.entity.TerritoryEntity
import ke.co.twinfusion.leadpulse.data.local.entity.UserEntity

/**
 * exportSchema is false, so Room writes no schema JSON file at build time.
 */
@Database(
    entities = [
        LeadEntity::class,
        ActivityEntity::class,
        FollowUpEntity::class,
        FormEntity::class,
        SubmissionEntity::class,
        MediaEntity::class,
        UserEntity::class,
        PipelineEntity::class,
        PipelineStageEntity::class,
        TerritoryEntity::class,
        NotificationEntity::class,
        MutationQueueEntity::class,
        SyncConflictEntity::class,
        SyncMetaEntity::class,
    ],
    version = LeadPulseDatabase.VERSION,
    exportSchema = false,
)
/**
 * Converters stores JSON objects, string and long lists and GeoPoint as JSON text, and Instant as
 * epoch milliseconds.
 */
@TypeConverters(Converters::class, SyncConverters::class)
abstract class LeadPulseDatabase : RoomDatabase() {

    abstract fun leadDao(): LeadDao
    abstract fun activityDao(): ActivityDao
    abstract fun followUpDao(): FollowUpDao
    abstract fun formDao(): FormDao
    abstract fun submissionDao(): SubmissionDao
    abstract fun mediaDao(): MediaDao
    abstract fun userDao(): UserDao
    abstract fun pipelineDao(): PipelineDao
    abstract fun territoryDao(): TerritoryDao
    abstract fun notificationDao(): NotificationDao
    abstract fun mutationQueueDao(): MutationQueueDao
    abstract fun syncConflictDao(): SyncConflictDao
    abstract fun syncMetaDao(): SyncMetaDao

    /** Wipe every row in a single transaction. */
    suspend fun clearAllData(): Unit = withTransaction {
        // All clears run inside one withTransaction block, so if any of them throws, the whole
        // transaction rolls back and no table is left half wiped.
        leadDao().clear()
        activityDao().clear()
        followUpDao().clear()
        formDao().clear()
        submissionDao().clear()
        mediaDao().clear()
        userDao().clear()
        // PipelineDao serves two tables, so stage rows and pipeline rows each need their own clear
        // call.
        pipelineDao().clearStages()
        pipelineDao().clearPipelines()
        territoryDao().clear()
        notificationDao().clear()
        mutationQueueDao().clear()
        syncConflictDao().clear()
        syncMetaDao().clear()
    }

    companion object {
        const val NAME = "leadpulse.db"
        /**
         * Opening a database file whose stored version differs from this one needs a registered
         * migration or a destructive fallback; otherwise Room fails when the database is opened.
         */
        const val VERSION = 2

        /**
         * Volatile makes a write from one thread visible to another thread's unlocked first read
         * in get.
         */
        @Volatile private var instance: LeadPulseDatabase? = null

        /**
         * Double-checked locking: the first read skips the lock once an instance exists, and the
         * second read inside synchronized stops two racing threads from each building a database.
         */
        fun get(context: Context): LeadPulseDatabase = instance ?: synchronized(this) {
            // The application context is used so the singleton never keeps a shorter-lived
            // context, such as an Activity, alive for the life of the process.
            instance ?: build(context.applicationContext).also { instance = it }
        }

        private fun build(context: Context): LeadPulseDatabase =
            Room.databaseBuilder(context, LeadPulseDatabase::class.java, NAME)
                // Databases still at schema version 1 are recreated instead of migrated.
                .fallbackToDestructiveMigrationFrom(1)
                .build()
    }
}
