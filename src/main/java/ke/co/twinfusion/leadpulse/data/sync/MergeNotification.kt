package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.toNotificationEntity
import kotlinx.serialization.json.JsonObject

/**
 * Merges an incoming notification row and counts it in [stats].
 * Rows that don't map to an entity are skipped.
 */
internal suspend fun SyncMerger.mergeNotification(row: JsonObject, stats: MergeStats) {
    // An unmappable row returns here and leaves stats untouched.
    val entity = row.toNotificationEntity() ?: return
    db.notificationDao().upsertAll(listOf(entity))
    // Counted only after the upsert returns, so a failed write isn't counted.
    stats.notifications++
}
