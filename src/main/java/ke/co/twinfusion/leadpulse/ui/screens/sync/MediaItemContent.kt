/*
 * Draws one failed media entry of a lazy list as a card, with a retry callback for that item.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ke.co.twinfusion.leadpulse.ui.state.MediaRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.MediaItemContent(
    scope: CoroutineScope,
    graph: UiGraph,
    items: List<MediaRow>,
    index: Int,
) {
    val media = items[index]

    // Keyed on all three inputs, so the callback is reused across recompositions until one of them
    // changes.
    val onRetry = remember(scope, graph, media) {
        RetryMediaAction(scope, graph, media)
    }

    FailedMediaCard(media, onRetry)
}
