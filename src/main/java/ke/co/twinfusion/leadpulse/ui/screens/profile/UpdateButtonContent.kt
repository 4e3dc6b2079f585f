/*
 * Fills the manual update-check button with an update icon and a label that switches to a progress
 * wording while a check is running.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

@Composable
internal fun UpdateButtonContent(
    updateState: State<AppUpdateUi>,
    rowScope: RowScope,
) {
            // The icon has no content description, so the text label beside it is what names the
            // action.
            Icon(Icons.Filled.SystemUpdate, contentDescription = null)
            Spacer(Modifier.width(Spacing.small))
            // Only the checking flag changes the label. While downloading, the default wording
            // stays.
            Text(if (readUpdate(updateState).checking) "Checking…" else "Check for updates")
}
