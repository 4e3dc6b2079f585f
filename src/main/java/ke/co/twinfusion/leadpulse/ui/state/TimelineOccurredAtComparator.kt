/*
 * Orders timeline entries newest first.
 */
package ke.co.twinfusion.leadpulse.ui.state

/** Sorts newest-first for the timeline. */
internal class TimelineOccurredAtComparator : Comparator<TimelineEntry> {
    /**
     * Arguments are swapped for descending order, and a missing time counts as zero, so it sorts
     * last.
     */
    override fun compare(a: TimelineEntry, b: TimelineEntry): Int =
        compareValues(b.occurredAtMillis ?: 0L, a.occurredAtMillis ?: 0L)
}
