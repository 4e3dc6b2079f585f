package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.remote.dto.DropTally
import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog

/**
 * Did every record a pull page promised actually reach the local store?
 *
 * This is the decoded side of `sync/pull`'s own `counts` field: per table, the server's count is
 * compared against what the decoder successfully read. A short table means a record was dropped
 * before it was ever stored.
 *
 * Pure data: no Android types.
 */
data class PageReconciliation(
    /** Tables that decoded short. Empty means "every record the server counted was stored". */
    val shortfalls: List<TableShortfall> = emptyList(),
    /** Decoder-level drops from this page (see [DropTally]). */
    val drops: DropTally = DropTally.EMPTY,
    /** Rows the pull applier could not store. */
    val skipped: Int = 0,
    /** Human-readable notes on rows that were not stored. */
    val notes: List<String> = emptyList(),
) {
    /** True when the page can be trusted as fully applied. */
    val isComplete: Boolean get() = shortfalls.isEmpty()

    /** Total records the server counted that were not stored. */
    val missingRecords: Int get() = shortfalls.sumOf { it.missing }

    /** Names of the short tables. */
    val tables: List<String> get() = shortfalls.map { it.table }

    /**
     * A plain-language line for the user; null when the page is complete.
     */
    fun userMessage(): String? {
        // Completeness looks only at shortfalls, so a page with decoder drops but no short table
        // gets no message.
        if (isComplete) return null
        val missing = missingRecords
        // Example: 1 missing gives "1 record could not be read and will be retried", and 3 give "3
        // records could not be read and will be retried".
        return "$missing ${if (missing == 1) "record" else "records"} could not be read and will be retried"
    }

    /**
     * Emit the warning line with the shortfalls, decoder drops and notes.
     */
    fun logLoudly() {
        // PageReconciler calls this for every incomplete page and whenever skipped rows are folded
        // in, so the same window may log more than once.
        WireLog.warn(
            "sync/pull RECONCILIATION FAILED: $missingRecords record(s) the server sent were not " +
                "stored — ${shortfalls.joinToString("; ") { it.toString() }}" +
                (if (drops.isEmpty) "" else " | decoder drops: ${drops.describe()}") +
                (if (notes.isEmpty()) "" else " | not stored: ${notes.joinToString("; ")}") +
                ". Holding the sync marker so the next pull re-requests this window.",
        )
    }

    /** Accumulate across the pages of one window. */
    operator fun plus(other: PageReconciliation): PageReconciliation =
        if (other.isComplete && other.drops.isEmpty && other.skipped == 0 && other.notes.isEmpty()) this
        else PageReconciliation(
            shortfalls = (shortfalls + other.shortfalls)
                .groupBy { it.table }
                .map { (table, list) ->
                    TableShortfall(
                        table = table,
                        expected = list.sumOf { it.expected },
                        decoded = list.sumOf { it.decoded },
                    )
                }
                .sortedBy { it.table },
            drops = drops + other.drops,
            skipped = skipped + other.skipped,
            notes = (notes + other.notes).distinct().take(3),
        )

    companion object {
        // This equals a default-built instance, with no shortfalls, no drops, nothing skipped and
        // no notes, so it is complete.
        val COMPLETE = PageReconciliation()
    }
}
