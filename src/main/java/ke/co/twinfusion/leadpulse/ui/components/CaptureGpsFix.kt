/*
 * LocationRow shows a button that, on tap, sets a local capturing flag, disables itself and
 * launches captureGpsFix in a scope tied to this composition. That function asks graph.location
 * for the current fix, writes it into the caller-owned geo state, then clears the flag so the
 * button is usable again. The accuracy badge appears once geo holds a value.
 */
package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * Grab one GPS fix into [geo], then flip the capturing flag off.
 */
internal suspend fun captureGpsFix(
    graph: UiGraph,
    geo: MutableState<GeoPoint?>,
    capturing: MutableState<Boolean>,
) {
    // The suspending fix request's result replaces whatever geo held before, so a second capture
    // overwrites the first.
    geo.value = graph.location.currentFix()
    // Cleared only after geo is written, so the label and enabled state change back together with
    // the new fix.
    capturing.value = false
}

/** "Add my location": takes one GPS fix into [geo] and shows its accuracy once it has one. */
@Composable
internal fun LocationRow(geo: MutableState<GeoPoint?>) {
    val graph = LocalUiGraph.current
    val scope = rememberCoroutineScope()
    // This flag lives only in this composition; it drives both the button's enabled state and its
    // label.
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
        // Shown whenever geo is non-null, including a value set before this row appeared.
        if (geo.value != null) GpsBadge(geo.value)
    }
}
