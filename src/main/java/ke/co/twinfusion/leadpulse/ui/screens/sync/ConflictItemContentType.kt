package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.ConflictRow

/**
 * Index-based content-type lookup for
 * [androidx.compose.foundation.lazy.LazyListScope.items]. Maps a
 * position to the item at that index and delegates to the
 * `contentType` function.
 */
private class ConflictItemContentType(
    private val contentType: (ConflictRow) -> Any?,
    private val items: List<ConflictRow>,
) : (Int) -> Any? {
    /**
     * A null from contentType is returned as is; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
