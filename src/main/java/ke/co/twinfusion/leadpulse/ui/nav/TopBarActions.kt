/*
 * Shows the sync status action in the top bar with the current SyncState; a click starts a sync
 * when already on the sync route, and otherwise opens it.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.components.SyncStatusAction
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

@Composable
internal fun RowScope.AppTopBarActions(
    currentRoute: String?,
    graph: UiGraph,
    navController: NavHostController,
    scope: CoroutineScope,
    syncState: State<SyncState>,
) {
    SyncStatusAction(
        state = syncState.value,
        onClick = {
            // On the sync screen itself the action starts a sync instead of navigating.
            if (currentRoute == "sync") {
                // Launched in the passed scope, so the click returns at once and the sync is tied
                // to that scope.
                scope.launch { graph.sync.syncNow() }
            } else {
                navController.navigate("sync")
            }
        },
    )
}
