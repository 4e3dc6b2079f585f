/*
 * Shows the button that confirms sign-out. Pressing it lowers the confirmation flag and starts
 * logout in the given scope. The button stays disabled while sync work is pending or any mutation
 * has failed.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SignOutButtonContent(
  scope: CoroutineScope,
  graph: UiGraph,
  confirmSignOut: MutableState<Boolean>,
  syncState: State<SyncState>,
) {
  // Remembered per scope and graph, so recompositions reuse the same lambda unless one of them
  // changes.
  val onClick = remember<() -> Unit>(scope, graph) {
    {
      confirmSignOut.value = false
      // Launched rather than awaited, so the flag is already false before logout runs.
      scope.launch { graph.session.logout() }
    }
  }
  TextButton(
    onClick = onClick,
    // Signing out is only allowed once nothing is pending or failed to sync.
    enabled = !syncState.value.hasPendingWork && syncState.value.failedMutations == 0,
  ) { Text("Sign out") }
}
