/*
 * Calls the session's clear and maps its result onto the clear-flow stage.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.runtime.MutableState
import ke.co.twinfusion.leadpulse.ui.state.ClearDataResult
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

internal suspend fun clearLocalData(
  graph: UiGraph,
  clearStage: MutableState<ClearStage>,
  clearBlocked: MutableState<ClearDataResult.BlockedByPending?>,
) {
  when (val result = graph.session.clearLocalData()) {
    is ClearDataResult.BlockedByPending -> {
      // Holds the refusal details for the Blocked stage; this function never resets it, so on
      // Cleared an earlier value remains.
      clearBlocked.value = result
      clearStage.value = ClearStage.Blocked
    }
    ClearDataResult.Cleared -> clearStage.value = ClearStage.Done
  }
}
