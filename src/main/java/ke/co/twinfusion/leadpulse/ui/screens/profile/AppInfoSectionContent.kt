package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.components.UpdateActions
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.SessionSnapshot
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Shows the version, package and maker, then the update status and controls. All the update UI is
 * driven by the same AppUpdateUi snapshot.
 */
@Composable
internal fun AppInfoSectionContent(
    graph: UiGraph,
    sessionState: State<SessionSnapshot>,
    updateState: State<AppUpdateUi>,
    sectionCard: ColumnScope,
) {
        // Falls back to the updater's current version when the session has none.
        val appVersion = readSession(sessionState).appVersion
        InfoRow(
            label = "App version",
            value = appVersion.ifBlank { readUpdate(updateState).currentVersion },
        )
        // A fixed string, not read from the installed package.
        InfoRow(label = "Package", value = "ke.co.twinfusion.leadpulse")
        InfoRow(label = "Made by", value = "Northwind Labs Ltd")

        // Persistent status line, always visible.
        val statusLine = updateStatusLine(readUpdate(updateState))
        // Teal marks an available update; in every other state it uses the muted surface colour.
        Text(
            statusLine,
            style = MaterialTheme.typography.labelMedium,
            color = if (readUpdate(updateState).available) BrandColors.teal
            else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = Spacing.small),
        )

        // Update actions render above the Check button when an update is
        // available, required or ready to install.
        if (readUpdate(updateState).available || readUpdate(updateState).required || readUpdate(updateState).readyToInstall) {
            // Receives the current snapshot and the same updates controller that the Check button
            // uses.
            UpdateActions(readUpdate(updateState), graph.updates, null)
            Spacer(Modifier.height(Spacing.small))
        }

        // The button stays visible but disabled while checking or downloading.
        val busy = readUpdate(updateState).checking || readUpdate(updateState).downloading
        // force = true marks this as a manual check. The minimum height keeps the button
        // at touch-target size.
        OutlinedButton(
            onClick = { graph.updates.check(force = true) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().heightIn(min = Spacing.touchTarget),
        ) {
            UpdateButtonContent(updateState, this)
        }
}
