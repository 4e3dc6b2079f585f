/*
 * Renders the form field at a given index of a lazy list, passing it the render state that
 * renderStateOf derives for that field from the shared fill state, plus the common environment and
 * actions.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.ui.components.fields.FieldActions
import ke.co.twinfusion.leadpulse.ui.components.fields.FieldEnvironment
import ke.co.twinfusion.leadpulse.ui.components.fields.FormFieldRenderer

class ItemRenderer(
    private val items: List<FormField>,
    private val state: FormFillUiState,
    private val environment: FieldEnvironment,
    private val actions: FieldActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws.
        val field = items[index]
        FormFieldRenderer(field, renderStateOf(field, state), environment, actions)
    }
}
