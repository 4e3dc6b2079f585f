package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.StageOption
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import ke.co.twinfusion.leadpulse.ui.theme.stageColor
import kotlinx.coroutines.launch

/**
 * Grab one GPS fix into [geo], then flip the capturing flag off.
 */
internal suspend fun captureGpsFix(
    graph: UiGraph,
    geo: MutableState<GeoPoint?>,
    capturing: MutableState<Boolean>,
) {
    geo.value = graph.location.currentFix()
    // Cleared only once currentFix returns, so it stays set while the fix is pending.
    capturing.value = false
}

/**
 * Close a follow-up: an outcome is required; notes, logging it as an activity on the lead (on by
 * default) and the agent's location are optional.
 */
@Composable
fun CompleteFollowUpSheet(
    followUp: FollowUpRow,
    onDismiss: () -> Unit,
    onConfirm: (outcome: String, notes: String, logActivity: Boolean, geo: GeoPoint?) -> Unit,
) {
    var outcome by remember { mutableStateOf<String?>(null) }
    var notes by remember { mutableStateOf("") }
    var logActivity by remember { mutableStateOf(true) }
    val geo = remember { mutableStateOf<GeoPoint?>(null) }
    SheetFrame("Complete follow-up", followUp.title, onDismiss) {
        Text("Outcome", style = MaterialTheme.typography.labelLarge)
        ChoiceChips(Outcomes, outcome) { outcome = it }
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Log it on the lead's timeline", modifier = Modifier.weight(1f))
            Switch(checked = logActivity, onCheckedChange = { logActivity = it })
        }
        LocationRow(geo)
        SheetButtons("Complete", enabled = outcome != null, onDismiss = onDismiss) {
            outcome?.let { onConfirm(it, notes.trim(), logActivity, geo.value) }
        }
    }
}

/** "Add my location": takes one GPS fix into [geo] and shows its accuracy once it has one. */
@Composable
internal fun LocationRow(geo: MutableState<GeoPoint?>) {
    val graph = LocalUiGraph.current
    val scope = rememberCoroutineScope()
    val capturing = remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(
            onClick = {
                capturing.value = true
                scope.launch { captureGpsFix(graph, geo, capturing) }
            },
            enabled = !capturing.value,
        ) {
            Icon(Icons.Outlined.MyLocation, contentDescription = null)
            Text(
                if (capturing.value) "Locating…" else "Add my location",
                modifier = Modifier.padding(start = Spacing.small),
            )
        }
        Spacer(Modifier.weight(1f))
        if (geo.value != null) GpsBadge(geo.value)
    }
}

/** Move a lead to another pipeline stage; a lost stage also asks why. */
@Composable
fun ChangeStageSheet(
    stages: List<StageOption>,
    currentStageId: Long?,
    onDismiss: () -> Unit,
    onSubmit: (stageId: Long, lostReason: String?, geo: GeoPoint?) -> Unit,
) {
    var selected by remember { mutableStateOf(currentStageId) }
    var lostReason by remember { mutableStateOf("") }
    val geo = remember { mutableStateOf<GeoPoint?>(null) }
    val lost = stages.firstOrNull { it.id == selected }?.kind == "lost"
    SheetFrame("Change stage", null, onDismiss) {
        stages.sortedWith(StageOptionPositionComparator()).forEach { stage ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Spacing.touchTarget)
                    .selectable(selected = stage.id == selected, role = Role.RadioButton) { selected = stage.id },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = stage.id == selected, onClick = null)
                Box(
                    Modifier
                        .padding(horizontal = Spacing.small)
                        .size(10.dp)
                        .background(stageColor(stage.key, stage.colorHex), CircleShape),
                )
                Text(stage.name, style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (lost) {
            OutlinedTextField(
                value = lostReason,
                onValueChange = { lostReason = it },
                label = { Text("Why was it lost?") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LocationRow(geo)
        SheetButtons(
            "Move",
            enabled = selected != null && selected != currentStageId,
            onDismiss = onDismiss,
        ) {
            selected?.let { onSubmit(it, if (lost) lostReason.trim().ifBlank { null } else null, geo.value) }
        }
    }
}
