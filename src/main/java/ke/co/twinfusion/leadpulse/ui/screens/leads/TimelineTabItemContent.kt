/*
 * Renders the timeline entry at a lazy-list index with TimelineItem; the index must lie within
 * items, since List.get throws for out-of-range values.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ke.co.twinfusion.leadpulse.ui.state.TimelineEntry

class TimelineTabItemContent(
    private val items: List<TimelineEntry>, // ke.co.twinfusion.leadpulse.ui.state.TimelineEntry
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items.get(index)
        TimelineItem(item)
    }
}
