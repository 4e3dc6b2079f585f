/*
 * Wraps one outbox row as a no-argument callback that asks the sync layer to discard that row's
 * mutation.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.OutboxRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DiscardOutboxAction(
    private val scope: CoroutineScope,
    private val graph: UiGraph,
    private val row: OutboxRow,
) : () -> Unit {
    override fun invoke() {
        // This runs in a launched coroutine, so invoke returns at once.
        scope.launch { graph.sync.discard(row.mutationId) }
    }
}
