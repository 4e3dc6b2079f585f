/*
 * Shows the fill state's form-level errors as one lazy-list item through the shared error panel.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ErrorPanelItem(private val state: FormFillUiState) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FormErrorPanel(state.formErrors)
    }
}
