package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.runtime.MutableState
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * Persist the API base URL draft through the session store.
 */
internal suspend fun saveApiBaseUrl(graph: UiGraph, baseDraft: MutableState<String>) {
    // Reads the draft once, at call time; later edits are not saved.
    graph.session.setApiBaseUrl(baseDraft.value)
}
