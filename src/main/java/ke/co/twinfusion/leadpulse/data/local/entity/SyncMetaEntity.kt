package ke.co.twinfusion.leadpulse.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Key/value store for sync state (pull cursor, last sync, …). */
@Entity(tableName = "sync_meta")
data class SyncMetaEntity(
    @PrimaryKey val key: String,
    val value: String?,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    /**
     * These strings are stored as primary keys, so renaming one leaves rows saved under the old
     * key unread. A row may exist with a null value.
     */
    companion object {
        const val KEY_PULL_CURSOR = "pull_cursor"
        const val KEY_PULL_SHORT = "pull_short"
        const val KEY_LAST_SYNC_AT = "last_sync_at"
        const val KEY_LAST_ERROR = "last_error"
        const val KEY_LAST_SUCCESS_AT = "last_success_at"
        const val KEY_AUTH_REQUIRED = "auth_required"
        // Diagnostics for records the app couldn't map during a pull.
        const val KEY_UNREADABLE_RECORDS = "unreadable_records"
        const val KEY_UNREADABLE_TABLES = "unreadable_tables"
        const val KEY_UNREADABLE_DETAIL = "unreadable_detail"
        // Minimum client version reported by the server.
        const val KEY_MIN_CLIENT_VERSION = "min_client_version"
    }
}
