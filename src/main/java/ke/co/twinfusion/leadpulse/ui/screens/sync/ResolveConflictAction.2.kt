/*
 * Wraps a conflict row as a no-argument callback that resolves that conflict through the sync
 * layer.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.ConflictRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ResolveConflictAction(
    private val scope: CoroutineScope,
    private val graph: UiGraph,
    private val conflict: ConflictRow,
) : () -> Unit {
    override fun invoke() {
        // Passes false as the second argument and returns before the resolution completes.
        scope.launch { graph.sync.resolveConflict(conflict.conflictId, false) }
    }
}
