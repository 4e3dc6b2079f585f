/*
 * Tallies records that one pull could not store, per table, keeping at most MAX_SAMPLES reason
 * lines. Both note overloads end in the text form, which adds to the table's count, keeps a sample
 * while room remains and logs a warning each time.
 */
package ke.co.twinfusion.leadpulse.data.sync

import android.database.sqlite.SQLiteAccessPermException
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOutOfMemoryException
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog

/**
 * Merge skips for one pull; any skip holds the `since` marker.
 */
class MergeSkips {
    /**
     * Insertion order keeps byTable listing tables in the order they first failed.
     */
    private val counts = LinkedHashMap<String, Int>()
    private val samples = mutableListOf<String>()

    companion object {
        /** Per-sync reason samples; [counts] keeps full volume. */
        const val MAX_SAMPLES = 3

        /**
         * Fatal or persistent storage failures.
         */
        fun isFatal(error: Throwable): Boolean =
            error is SQLiteFullException ||
                error is SQLiteDiskIOException ||
                error is SQLiteDatabaseCorruptException ||
                error is SQLiteOutOfMemoryException ||
                error is SQLiteReadOnlyDatabaseException ||
                error is SQLiteCantOpenDatabaseException ||
                error is SQLiteAccessPermException ||
                error is SQLiteDatabaseLockedException
    }

    /**
     * byTable and reasons return copies, so callers cannot alter the tally.
     */
    val byTable: Map<String, Int> get() = counts.toMap()
    val total: Int get() = counts.values.sum()
    val isEmpty: Boolean get() = total == 0
    val reasons: List<String> get() = samples.toList()

    fun note(table: String, key: String?, error: Throwable, count: Int = 1) {
        // The reason reads as the error's simple class name and message, such as
        // "SQLiteFullException: disk full".
        note(table, key, "${error::class.simpleName}: ${error.message}", count)
    }

    fun note(table: String, key: String?, reason: String, count: Int = 1) {
        // Zero or negative counts are dropped without counting or logging.
        if (count <= 0) return
        // Adds to any prior count: "leads" noted with 2 and then 1 gives 3.
        counts.merge(table, count, Int::plus)
        val entry = "$table ${key ?: "?"}: ${WireLog.excerpt(reason, 160)}"
        // Later entries are still counted and logged, just not sampled.
        if (samples.size < MAX_SAMPLES) samples += entry
        WireLog.warn(
            "sync/pull: could not store $entry (x$count) — skipped. The sync marker holds so the " +
                "next pull asks for it again; the rest of the page is kept."
        )
    }
}
