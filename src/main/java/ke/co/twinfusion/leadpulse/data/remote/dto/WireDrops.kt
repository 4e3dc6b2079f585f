package ke.co.twinfusion.leadpulse.data.remote.dto

/**
 * Per-thread tally of rows dropped while decoding, by table path.
 *
 * Thread-scoped so nested decodes inside one collection tally together, and nested
 * collections neither clobber nor leak into each other.
 */
object WireDrops {
    private val active = ThreadLocal<MutableMap<String, Int>?>()

    /** Record [count] dropped rows of [path] against the collection in flight, if any. */
    fun note(path: String, count: Int = 1) {
        // Zero or negative counts never lower a tally or add an empty entry.
        if (count <= 0) return
        // With no collection in flight, the note is dropped.
        active.get()?.merge(path, count) { a, b -> a + b }
    }

    /**
     * Run [block], tallying everything it (and any nested collection) dropped, then
     * restore the outer collection — merging this block's tally into it too, so an outer
     * caller's summary still covers what they started.
     */
    fun <T> collect(block: () -> T): Pair<T, DropTally> {
        val outer = active.get()
        val tally = mutableMapOf<String, Int>()
        active.set(tally)
        return try {
            val result = block()
            // Copied before finally runs.
            result to DropTally(tally.toMap())
        } finally {
            // Runs even if block throws, so the outer collection is restored and still receives
            // the failed block's drops.
            active.set(outer)
            outer?.let { o -> tally.forEach { (path, n) -> o.merge(path, n) { a, b -> a + b } } }
        }
    }
}
