package ke.co.twinfusion.leadpulse.ui.components.fields

import kotlinx.serialization.json.JsonElement

/** Everything a rendered control needs to show its value, error and resolved interactivity. */
data class FieldRenderState(
    val value: JsonElement? = null,
    val error: String? = null,
    val required: Boolean = false,
    val enabled: Boolean = true,
    val hint: String? = null,
)
