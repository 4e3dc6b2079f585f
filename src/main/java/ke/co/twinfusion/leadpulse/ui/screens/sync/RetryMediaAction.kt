/*
 * Wraps a media row as a no-argument callback that asks the sync layer to retry that item by its
 * key.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.MediaRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryMediaAction(
    private val scope: CoroutineScope,
    private val graph: UiGraph,
    private val media: MediaRow,
) : () -> Unit {
    override fun invoke() {
        // Fire-and-forget launch on the supplied scope.
        scope.launch { graph.sync.retryMedia(media.key) }
    }
}
