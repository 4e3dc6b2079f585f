/*
 * Click handler that resolves a sync conflict in favour of the local copy. It launches the call in
 * the given scope, so the click returns at once.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.ui.state.ConflictRow
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

internal class ResolveConflictAction(
    private val scope: CoroutineScope,
    private val graph: UiGraph,
    private val conflict: ConflictRow,
) : () -> Unit {
    override fun invoke() {
        scope.launch { graph.sync.resolveConflict(conflict.conflictId, keepMine = true) }
    }
}
