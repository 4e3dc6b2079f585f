package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.runtime.State
import ke.co.twinfusion.leadpulse.ui.state.NotificationPrefs
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * Copies the current prefs, changing only leadAssigned, so the other flags keep their values.
 */
internal suspend fun setLeadAssigned(graph: UiGraph, value: Boolean, prefs: State<NotificationPrefs>) {
    graph.session.setNotificationPrefs(prefs.value.copy(leadAssigned = value))
}
