package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.ConflictRow

/**
 * Index-based key lookup for
 * [androidx.compose.foundation.lazy.LazyListScope.items]. Maps a
 * position to the item at that index and delegates to the `key`
 * function.
 */
private class ConflictItemKey(
    private val key: (ConflictRow) -> Any,
    private val items: List<ConflictRow>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside the bounds of items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
