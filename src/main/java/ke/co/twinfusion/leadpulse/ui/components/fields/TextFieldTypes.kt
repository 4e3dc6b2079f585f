package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Functions
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Text-input controls: short text, long text, number/currency, phone, email,
 * url.
 *
 * The local draft follows the canonical value only when it *meaningfully* differs
 * (see [isEditingEquivalent]), so a decimal still being typed (`"1."`, `"-"`) is
 * never clobbered by its parsed double. URL/email/phone render a leading icon.
 */
@Composable
fun TextFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val canonical = textOf(field, state)
    // The draft is keyed by field.key, so it survives recomposition and configuration changes and
    // restarts from the canonical text when the key changes.
    var draft by rememberSaveable(field.key) { mutableStateOf(canonical) }
    // Adopt server-driven / cleared changes without overwriting an in-progress edit.
    if (draft != canonical && !isEditingEquivalent(draft, canonical)) draft = canonical

    val isLong = field.type == "long_text"
    // The keyboard options depend only on the type, so they are rebuilt only when the type
    // changes.
    val keyboard = remember(field.type) { keyboardFor(field) }

    FieldScaffold(field, state, modifier, false) {
        // Long text grows (3..8 lines) and wraps; short fields stay single-line.
        OutlinedTextField(
            value = draft,
            onValueChange = { raw ->
                // Numeric sanitisation: strip grouping separators / symbols,
                // keep digits, '.' and '-'.
                val next = if (field.isNumeric) raw.filter { it.isDigit() || it == '.' || it == '-' } else raw
                draft = next
                actions.onChange(field, encode(field, next))
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (isLong) 120.dp else minTouchTarget),
            enabled = state.enabled && !field.readonly,
            readOnly = field.readonly || field.type == "calculated",
            label = { LabelWithRequired(field.label, state.required) },
            placeholder = field.placeholder?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
            leadingIcon = when (field.type) {
                "email" -> { { Icon(Icons.Rounded.Email, contentDescription = null) } }
                "phone" -> { { Icon(Icons.Rounded.Phone, contentDescription = null) } }
                "url" -> { { Icon(Icons.Rounded.Link, contentDescription = null) } }
                else -> null
            },
            prefix = field.propString("prefix")?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
            suffix = field.propString("suffix")?.takeIf { it.isNotBlank() }?.let { { Text(it) } },
            isError = state.error != null,
            keyboardOptions = keyboard,
            singleLine = !isLong,
            maxLines = if (isLong) 8 else 1,
            minLines = if (isLong) 3 else 1,
            shape = MaterialTheme.shapes.medium,
        )
    }
}

/**
 * A `calculated` field: shown read-only and never editable.
 */
@Composable
fun CalculatedFieldControl(
    field: FormField,
    state: FieldRenderState,
    modifier: Modifier = Modifier,
) {
    FieldScaffold(field, state, modifier, false) {
        // Both disabled and read-only, with a no-op change handler, so the shown value only ever
        // comes from state.
        OutlinedTextField(
            value = FormJson.display(state.value),
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minTouchTarget),
            enabled = false,
            readOnly = true,
            label = { LabelWithRequired(field.label, state.required) },
            leadingIcon = { Icon(Icons.Rounded.Functions, contentDescription = null) },
            shape = MaterialTheme.shapes.medium,
        )
    }
}

/** `Label` / `Label *` when required, in plain text. */
@Composable
fun LabelWithRequired(label: String, required: Boolean) {
    Text(if (required) "$label *" else label)
}

/** A read-only block of body text spanning the full width. */
@Composable
fun StaticTextBlock(text: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

// ---- internals -------------------------------------------------------------

private fun textOf(field: FormField, state: FieldRenderState): String {
    val v = state.value
    // a missing value or a server-set JsonNull on a text field is a clear
    if (v == null || state.value == JsonNull) return ""
    if (field.isNumeric) {
        // When the value cannot be read as a double, it falls through to the string read below.
        FormJson.double(state.value)?.let { d ->
            // drop a trailing ".0" for whole numbers
            return if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
        }
    }
    // A value that is neither null nor readable as a string shows as empty.
    return FormJson.string(state.value) ?: ""
}

/** True when the in-progress draft and the canonical value represent the same number
 *  (so the draft is a live edit, e.g. typing "1." for canonical 1.0). */
private fun isEditingEquivalent(draft: String, canonical: String): Boolean {
    // Both sides must parse as doubles and be equal: "1." versus "1" gives 1.0 == 1.0, so the
    // draft is kept. Non-numeric text must match exactly.
    if (draft == canonical) return true
    val d = draft.toDoubleOrNull() ?: return false
    val c = canonical.toDoubleOrNull() ?: return false
    return d == c
}

private fun encode(field: FormField, draft: String): JsonPrimitive = when {
    // Whitespace-only input also counts as blank and becomes null.
    draft.isBlank() -> JsonNull // clear to null
    // A numeric draft that does not parse, such as "-" or "1.2.3", is sent as a string primitive
    // so partial input is not dropped.
    field.isNumeric -> draft.toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(draft)
    else -> JsonPrimitive(draft)
}

/**
 * Numeric and contact types move focus with Next. Long text uses the default action and sentence
 * capitalisation, while other text capitalises words.
 */
private fun keyboardFor(field: FormField): KeyboardOptions = when (field.type) {
    "number", "currency" -> KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next)
    "phone" -> KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next)
    "email" -> KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
    "url" -> KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next)
    "long_text" -> KeyboardOptions(
        capitalization = KeyboardCapitalization.Sentences,
        keyboardType = KeyboardType.Text,
        imeAction = ImeAction.Default,
    )
    else -> KeyboardOptions(
        capitalization = KeyboardCapitalization.Words,
        keyboardType = KeyboardType.Text,
        imeAction = ImeAction.Next,
    )
}
