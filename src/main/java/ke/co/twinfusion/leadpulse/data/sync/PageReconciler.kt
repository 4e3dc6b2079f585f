package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPullResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog

/**
 * Turns a decoded pull page into a [PageReconciliation].
 *
 * Reads only [SyncPullResponse.counts] and the decoded table sizes, never row fields.
 */
object PageReconciler {

    /** Tables this build stores. `counts` may name others. */
    val RECONCILED_TABLES: Set<String> = setOf(
        "forms",
        "pipelines",
        "stages",
        "users",
        "territories",
        "leads",
        "activities",
        "follow_ups",
        "media",
        "interactions",
        "notifications",
    )

    fun reconcile(page: SyncPullResponse): PageReconciliation {
        val decodedSizes = page.data.decodedSizes()
        val shortfalls = ArrayList<TableShortfall>()
        val unsynced = ArrayList<String>()

        // Only tables named in counts are checked. A table that decoded rows but is absent from
        // counts never becomes a shortfall.
        for ((table, count) in page.counts) {
            if (table !in RECONCILED_TABLES) {
                // The server sent rows for a table this build does not sync; they are not decoded
                // here, but they must not be silent.
                if (count.total > 0) unsynced += "$table(${count.total})"
                continue
            }
            // A counted table with no decoded rows is read as 0, so its whole total is short.
            // Decoding more than the total is not a shortfall.
            val decoded = decodedSizes[table] ?: 0
            if (decoded < count.total) shortfalls += TableShortfall(table, count.total, decoded)
        }

        if (unsynced.isNotEmpty()) {
            WireLog.warn(
                "sync/pull: the server reported rows for table(s) this build does not sync: " +
                    unsynced.joinToString(", ") + " — ignored, the watermark still moves.",
            )
        }

        // Only shortfalls make a page incomplete, so decoder drops alone never trigger the log.
        val result = PageReconciliation(shortfalls.sortedBy { it.table }, page.drops)
        if (!result.isComplete) result.logLoudly()
        return result
    }

    /**
     * Fold the rows the applier skipped into an existing result.
     *
     * Skipped rows mean the stored rows are a strict subset of what the server returned, so even a
     * page the decoder read cleanly is short: this forces holdback.
     */
    fun withSkipped(
        decoded: PageReconciliation,
        page: SyncPullResponse,
        skipped: Map<String, Int>,
        notes: List<String> = emptyList(),
    ): PageReconciliation {
        // Counts of zero or less are ignored. If none is positive, the input comes back unchanged
        // and nothing is logged.
        val skippedTotal = skipped.values.filter { it > 0 }.sum()
        if (skippedTotal == 0) return decoded

        val decodedSizes = page.data.decodedSizes()
        val shortfalls = LinkedHashMap<String, TableShortfall>()
        for (shortfall in decoded.shortfalls) shortfalls[shortfall.table] = shortfall

        for ((table, count) in skipped) {
            if (count <= 0) continue
            val existing = shortfalls[table]
            shortfalls[table] = if (existing != null) {
                // Example: expected 10, decoded 8 and skipped 3 give decoded 5. The floor stops it
                // going below zero.
                existing.copy(decoded = (existing.decoded - count).coerceAtLeast(0))
            } else {
                // No shortfall yet: expect at least the server's count, the decoded rows and the
                // skipped rows.
                val decodedNow = decodedSizes[table] ?: count
                // Example: server total 5, decoded 5 and skipped 2 give expected 5 and decoded 3.
                // Because expected is never below count, decoded never goes negative.
                val expected = maxOf(page.counts[table]?.total ?: 0, decodedNow, count)
                TableShortfall(table, expected, expected - count)
            }
        }

        val result = PageReconciliation(
            shortfalls = shortfalls.values.sortedBy { it.table },
            drops = decoded.drops,
            skipped = decoded.skipped + skippedTotal,
            notes = (decoded.notes + notes).distinct().take(3),
        )
        // This always logs, because a positive skipped count guarantees at least one shortfall.
        result.logLoudly()
        return result
    }
}
