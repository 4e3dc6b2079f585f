/*
 * Lazy-list item that draws the app-update banner from the update state's current value, handing
 * the banner the graph's updates object alongside it.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.components.UpdateBanner
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

@Composable
fun LazyItemScope.SyncUpdateItem(
    graph: UiGraph,
    updateState: State<AppUpdateUi>,
) {
    UpdateBanner(updateState.value, graph.updates)
}
