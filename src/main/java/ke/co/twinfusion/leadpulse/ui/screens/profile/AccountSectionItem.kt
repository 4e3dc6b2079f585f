/*
 * Wraps the account buttons in a titled card, passing both caller-owned state holders through
 * unchanged.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ke.co.twinfusion.leadpulse.ui.components.SectionCard

/**
 * Account section card holding the sign-out and clear-local-data buttons.
 */
@Composable
internal fun LazyItemScope.AccountSectionItem(
  confirmSignOut: MutableState<Boolean>,
  clearStage: MutableState<ClearStage>,
) {
  // The content lambda's receiver supplies the ColumnScope that AccountSectionContent extends.
  SectionCard(title = "Account") { AccountSectionContent(confirmSignOut, clearStage) }
}
