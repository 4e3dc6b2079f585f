/*
 * Renders the consent checkbox as one lazy-list item: its text and required flag come from the
 * schema's consent settings, its checked value from the fill state, and changes go to
 * onConsentChange.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ke.co.twinfusion.leadpulse.domain.form.FormSchema

class ConsentItem(
    private val schema: FormSchema,
    private val state: FormFillUiState,
    private val onConsentChange: (Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ConsentRow(
            text = schema.settings.consent.text,
            required = schema.settings.consent.required,
            checked = state.consent,
            onCheckedChange = onConsentChange,
        )
    }
}
