/*
 * Groups the callbacks a field control calls. Only onChange has to be given; every other callback
 * defaults to a no-op, so a control without media or location features can leave them out.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import ke.co.twinfusion.leadpulse.domain.form.FormField
import kotlinx.serialization.json.JsonElement

/** Callbacks a field control invokes on user input. */
data class FieldActions(
    val onChange: (FormField, JsonElement?) -> Unit,
    val onMedia: (FormField, MediaRequest) -> Unit = { _, _ -> },
    val onRemoveMedia: (FormField, String) -> Unit = { _, _ -> },
    val onRetryMedia: (String) -> Unit = {},
    val onCaptureLocation: (FormField) -> Unit = {},
    val onManualLocation: (FormField, Double, Double) -> Unit = { _, _, _ -> },
) {
    companion object {
        /**
         * An instance in which every callback, onChange included, does nothing.
         */
        val NONE = FieldActions(onChange = { _, _ -> })
    }
}
