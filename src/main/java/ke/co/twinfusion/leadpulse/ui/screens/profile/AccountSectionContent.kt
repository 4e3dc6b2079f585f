/*
 * Renders the account actions in a column. Neither button acts directly. Sign-out raises a
 * confirmation flag, and clearing moves a shared stage to Confirm. Both write only to state
 * holders owned by the caller.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

@Composable
internal fun ColumnScope.AccountSectionContent(
  confirmSignOut: MutableState<Boolean>,
  clearStage: MutableState<ClearStage>,
) {
  // Only raises the flag; SignOutButtonContent later lowers it and starts the logout.
  OutlinedButton(
    onClick = { confirmSignOut.value = true },
    modifier = Modifier.fillMaxWidth().heightIn(min = Spacing.touchTarget),
  ) { Text("Sign out") }

  Spacer(Modifier.height(Spacing.small))

  // Starts the flow at Confirm; clearLocalData later moves the stage to Blocked or Done.
  OutlinedButton(
    onClick = { clearStage.value = ClearStage.Confirm },
    modifier = Modifier.fillMaxWidth().heightIn(min = Spacing.touchTarget),
    colors =
      ButtonDefaults.outlinedButtonColors(contentColor = BrandColors.red),
  ) { Text("Clear local data") }
  // The refusal described here arrives as a BlockedByPending result, which clearLocalData turns
  // into the Blocked stage.
  Text(
    "Clearing removes every lead, activity and photo held on this phone. It is refused while " +
      "anything is still waiting to sync.",
    style = MaterialTheme.typography.labelSmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}
