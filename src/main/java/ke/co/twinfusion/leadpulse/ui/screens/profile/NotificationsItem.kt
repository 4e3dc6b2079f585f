/*
 * Renders a "Notifications" section card with four preference switches, plus a warning and an
 * allow button while the notification permission is not granted. Each switch shows its value from
 * the prefs State. Toggling a switch launches a coroutine in the caller's scope, which calls a
 * suspend setter with the graph, the new value and prefs.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.components.PermissionGate
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.NotificationPrefs
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Notification-preference switches + the notifications permission gate. */
@Composable
fun LazyItemScope.NotificationsItem(
    scope: CoroutineScope,
    graph: UiGraph,
    prefs: State<NotificationPrefs>,
    notificationsGate: PermissionGate,
) {
    SectionCard(title = "Notifications") {
        notificationsBody(scope, graph, prefs, notificationsGate)
    }
}

@Composable
private fun ColumnScope.notificationsBody(
    scope: CoroutineScope,
    graph: UiGraph,
    prefs: State<NotificationPrefs>,
    notificationsGate: PermissionGate,
) {
    // Each switch reads prefs.value, so it shows the stored preference rather than holding its own
    // state. The suspend setter runs in a launched coroutine because the toggle callback cannot
    // suspend.
    PrefSwitch("Follow-up reminders", prefs.value.followUpReminders) { v ->
        scope.launch { setFollowUpReminders(graph, v, prefs) }
    }
    PrefSwitch("Daily overdue digest", prefs.value.overdueDigest) { v ->
        scope.launch { setOverdueDigest(graph, v, prefs) }
    }
    PrefSwitch("When a lead is assigned to me", prefs.value.leadAssigned) { v ->
        scope.launch { setLeadAssigned(graph, v, prefs) }
    }
    PrefSwitch("When a sync fails", prefs.value.syncFailures) { v ->
        scope.launch { setSyncFailures(graph, v, prefs) }
    }
    // The warning and the button appear only while the gate reports granted as false.
    if (!notificationsGate.granted) {
        Spacer(Modifier.height(Spacing.small))
        Text(
            "Android is blocking notifications for LeadPulse.",
            color = BrandColors.amber,
            style = MaterialTheme.typography.labelMedium,
        )
        // The method reference passes the gate's own ask as the click handler.
        TextButton(onClick = notificationsGate::ask) { Text("Allow notifications") }
    }
}
