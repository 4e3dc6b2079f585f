/*
 * Draws the workspace row for one lazy-list index and marks it selected when its id equals
 * current. A click stores the row's id in the shared switching state. A coroutine on the given
 * scope then asks the session to select that workspace and clears the state when that call
 * returns.
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.state.WorkspaceOption

private class WorkspaceItemContent(
    val items: List<WorkspaceOption>,
    val current: Long?,
    val scope: CoroutineScope,
    val graph: UiGraph,
    val switching: MutableState<Long?>,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope, index: Int) {
    val ws = items[index]
    val active = ws.id == current
    WorkspaceRow(
        workspace = ws,
        selected = active,
        onClick = {
            // Marks the picked workspace as switching until the session has selected it.
            switching.value = ws.id
            scope.launch {
                graph.session.selectWorkspace(ws.id)
                // This runs only after selectWorkspace completes normally, so if that call throws
                // or is cancelled, switching keeps the id.
                switching.value = null
            }
        },
    )
    }
}
