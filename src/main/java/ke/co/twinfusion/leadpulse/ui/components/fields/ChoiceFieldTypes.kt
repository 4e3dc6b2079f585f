/*
 * Renders form fields whose answers are picked from an option list or a yes/no pair. Each control
 * reads the current JSON value through FormJson (string, stringList or boolean). Its click handler
 * works out the next value from that same snapshot and hands it to FieldActions.onChange without
 * storing it, so the selection only moves once the caller passes the updated FieldRenderState back
 * in. Every public control disables input when the state is disabled or the field is readonly, and
 * wraps itself in FieldScaffold. An emptied selection is sent as JsonNull rather than an empty
 * string or array. The only local state is the dropdown and multi-select "open" flag, which shows
 * the picker dialog.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ke.co.twinfusion.leadpulse.domain.form.FieldOption
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Choice / boolean controls. They store the **selected option's stable
 * `value`** (never its label):
 *   - radio / dropdown        : single-select
 *   - multi_select / checkbox : multi-select
 *   - yes_no                  : boolean
 *
 * Dropdown and multi-select open a picker dialog ([OptionPickerDialog]).
 *
 * These are pure presentational blocks: state in, [FieldActions] events out.
 */

/**
 * Dropdown (`dropdown`). Stores one selected `value` string (JsonPrimitive) or
 * null (JsonNull). The closed control shows the selected option's `label`, not
 * the stored `value` — the two can differ. Tapping it opens the
 * [OptionPickerDialog] picker.
 */
@Composable
fun DropdownFieldControl(
    field: FormField,
    state: FieldRenderState,
    options: List<FieldOption>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // Picker visibility is kept only in this composition, not in the form value, so it resets to
    // closed whenever the control leaves the composition.
    var open by remember { mutableStateOf(false) }
    // A null result from FormJson.string becomes "", and the code below treats a blank string as
    // "nothing selected", so a stored blank value looks the same as no selection.
    val selectedValue = FormJson.string(state.value).orEmpty()
    // A stored value that matches no option leaves selectedOption null, so the card shows the
    // placeholder instead of the raw value.
    val selectedOption = options.firstOrNull { it.value == selectedValue }
    FieldScaffold(field = field, state = state, modifier = modifier) {
        // The border switches to the error color whenever state.error is non-null, whatever its
        // text.
        OutlinedCard(
            onClick = { if (state.enabled && !field.readonly) open = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.enabled && !field.readonly,
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(1.dp, if (state.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline),
        ) {
            // Placeholder is the field label, or "Select" when the label is blank.
            Text(
                text = selectedOption?.label ?: field.label.ifBlank { "Select" },
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    // The dialog is composed beside the FieldScaffold, not inside it, and only while open is true.
    // Nothing here closes it after a pick; only onDismiss resets open.
    if (open) {
        val title = if (field.label.isBlank()) "Select" else field.label
        // Picking the option that is already selected sends JsonNull, and any other pick replaces
        // the value. onClear is null when nothing is selected.
        OptionPickerDialog(
            title = title,
            options = options,
            selected = if (selectedValue.isBlank()) emptySet() else setOf(selectedValue),
            multiple = false,
            onDismiss = { open = false },
            onToggle = { value ->
                actions.onChange(field, if (value == selectedValue) JsonNull else JsonPrimitive(value))
            },
            onClear = if (selectedValue.isBlank()) null else ({ actions.onChange(field, JsonNull) }),
        )
    }
}

/**
 * Multi-select dropdown (`multi_select`). Stores a JSON array of selected
 * `value` strings, or JsonNull when nothing is selected. Shows the selected
 * labels; tapping the control opens the multi-select picker
 * ([OptionPickerDialog]).
 */
@Composable
fun MultiSelectFieldControl(
    field: FormField,
    state: FieldRenderState,
    options: List<FieldOption>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    // The list keeps the stored order, which is the order options were tapped, not the order of
    // the options list.
    val selected = FormJson.stringList(state.value)
    FieldScaffold(field = field, state = state, modifier = modifier) {
        OutlinedCard(
            onClick = { if (state.enabled && !field.readonly) open = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.enabled && !field.readonly,
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(1.dp, if (state.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline),
        ) {
            Text(
                text = if (selected.isEmpty()) {
                    field.label.ifBlank { "Select" }
                } else {
                    // Labels come from field.optionLabel rather than the options parameter, joined
                    // with the default ", ". For example, stored ["a","b"] shows "Label A, Label
                    // B".
                    selected.joinToString { field.optionLabel(it) }
                },
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    if (open) {
        val title = if (field.label.isBlank()) "Select" else field.label
        // Toggle example: with selected ["a","b"], toggling "a" sends ["b"] and toggling "c" sends
        // ["a","b","c"]; removing the last item sends JsonNull. List minus drops only the first
        // match, so a duplicated "a" would stay selected after one toggle.
        OptionPickerDialog(
            title = title,
            options = options,
            selected = selected.toSet(),
            multiple = true,
            onDismiss = { open = false },
            onToggle = { value ->
                val next = if (value in selected) selected - value else selected + value
                actions.onChange(
                    field,
                    if (next.isEmpty()) JsonNull else FormJson.ofList(next),
                )
            },
            onClear = if (selected.isEmpty()) null else ({ actions.onChange(field, JsonNull) }),
        )
    }
}

/**
 * Radio group (`radio`). Stores the selected option's `value` as a JSON string.
 * Renders a vertical list of rows at least [minTouchTarget] tall; fields of the
 * button variant are drawn by [ButtonGroupFieldControl] instead.
 */
@Composable
fun RadioFieldControl(
    field: FormField,
    state: FieldRenderState,
    options: List<FieldOption>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // Button-variant radios are handed to ButtonGroupFieldControl. That path can clear the value
    // by tapping the chosen button, which these plain rows cannot.
    if (field.isButtonVariant) {
        ButtonGroupFieldControl(
            field = field,
            state = state,
            options = options,
            actions = actions,
            modifier = modifier,
        )
        return
    }
    val selected = FormJson.string(state.value).orEmpty()
    FieldScaffold(field = field, state = state, modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Tapping a row always writes that option's value, even when it is already selected,
            // so a plain radio group cannot return to null.
            options.forEach { opt ->
                val isSelected = opt.value == selected
                val enabled = state.enabled && !field.readonly
                // The whole row is the selectable target. heightIn keeps each row at least
                // minTouchTarget tall even for short labels.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minTouchTarget)
                        .selectable(
                            selected = isSelected,
                            onClick = { actions.onChange(field, JsonPrimitive(opt.value)) },
                            enabled = enabled,
                            role = Role.RadioButton,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves the click to the row's selectable, so the button and
                    // label act as a single radio item.
                    RadioButton(selected = isSelected, onClick = null, enabled = enabled)
                    OptionSwatch(color = opt.color, modifier = Modifier.padding(start = 8.dp))
                    Text(
                        text = opt.label,
                        modifier = Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Button-option select, used for the button variant of `radio`. Options are laid
 * out in rows of `columns` (1–3) buttons; tapping the selected button clears it.
 * Each branch stores the stable `value`, not its display label.
 */
@Composable
fun ButtonGroupFieldControl(
    field: FormField,
    state: FieldRenderState,
    options: List<FieldOption>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val selected = FormJson.string(state.value).orEmpty()
    // The column count is clamped to 1..3. For example, a configured 5 becomes 3 and 0 becomes 1.
    val columns = field.propInt("columns", 1).coerceIn(1, 3)
    // Large fields use largeButtonHeight; others use minTouchTarget.
    val buttonHeight = if (field.isLarge) largeButtonHeight else minTouchTarget
    FieldScaffold(field = field, state = state, modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Options are split into rows of columns items. For example, 5 options with 3 columns
            // give a row of 3 and a row of 2, and the repeat below adds one empty cell to the
            // second row.
            options.chunked(columns).forEach { rowOptions ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowOptions.forEach { opt ->
                        val isSelected = opt.value == selected
                        val enabled = state.enabled && !field.readonly
                        // The handler compares against the snapshot value: tapping the selected
                        // button sends JsonNull, and any other button sends its own value.
                        CategoryButton(
                            option = opt,
                            selected = isSelected,
                            enabled = enabled,
                            height = buttonHeight,
                            onClick = {
                                actions.onChange(
                                    field,
                                    if (opt.value == selected) JsonNull else JsonPrimitive(opt.value),
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Empty cells keep the last row's buttons the same width as the others.
                    repeat(columns - rowOptions.size) {
                        // Each filler takes weight 1f, like a button, so the widths in a short row
                        // match the full rows.
                        Column(modifier = Modifier.weight(1f)) {}
                    }
                }
            }
            // The summary row appears for any non-blank stored value, even one no option matches.
            if (selected.isNotBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val option = options.firstOrNull { it.value == selected }
                    // If no option matches, or parseHexColor returns null for its color, the icon
                    // uses the theme primary color.
                    val optionColor = parseHexColor(option?.color) ?: MaterialTheme.colorScheme.primary
                    Icon(
                        imageVector = Icons.Filled.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = optionColor,
                    )
                    // The label text comes from field.optionLabel, not from the matched option, so
                    // it is shown even when option is null.
                    Text(
                        text = "Selected category: ${field.optionLabel(selected)}",
                        modifier = Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/** One option button, filled in the option's color when selected, outlined otherwise. */
@Composable
private fun CategoryButton(
    option: FieldOption,
    selected: Boolean,
    enabled: Boolean,
    height: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One resolved color serves as the fill when selected and as the border and text color when
    // not. It falls back to primary when the option color doesn't parse.
    val color = parseHexColor(option.color) ?: MaterialTheme.colorScheme.primary
    if (selected) {
        // The text color is picked by onColorFor so labels stay readable on whatever fill the
        // option defines.
        Button(
            onClick = onClick,
            modifier = modifier.height(height),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = color,
                contentColor = color.onColorFor(),
            ),
        ) {
            Text(
                text = option.label,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        // Unselected buttons use a 2dp border in the option color, heavier than the 1dp outline on
        // the Yes/No buttons.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(height),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
            border = BorderStroke(2.dp, color),
        ) {
            Text(
                text = option.label,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Navy text on bright backgrounds, white text on dark ones. */
private fun Color.onColorFor(): Color {
    // Weighted sum of the 0..1 color channels; the weights add to 1, so the result stays in 0..1
    // and alpha is ignored. For example, yellow (1,1,0) gives 0.886 and navy text, blue (0,0,1)
    // gives 0.114 and white, and mid-gray 0.5 gives 0.5 and white.
    val luminance = (red * 0.299) + (green * 0.587) + (blue * 0.114)
    return if (luminance > 0.6) BrandColors.navy else Color.White
}

/**
 * Checkbox group (`checkbox`, modeled multi-select). Stores a JSON array of the
 * checked options' `value` strings. Same per-value storage semantics as
 * [MultiSelectFieldControl]; this variant renders all options inline rather than
 * behind a picker.
 */
@Composable
fun CheckboxFieldControl(
    field: FormField,
    state: FieldRenderState,
    options: List<FieldOption>,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // The checked list is read once per composition, and each row's toggle builds the next list
    // from this snapshot.
    val selected = FormJson.stringList(state.value)
    FieldScaffold(field = field, state = state, modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth()) {
            options.forEach { opt ->
                val isChecked = opt.value in selected
                val enabled = state.enabled && !field.readonly
                // Checking appends the value at the end and unchecking removes it. For example,
                // ["a"] plus checking "b" sends ["a","b"], and unchecking the only item sends
                // JsonNull.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minTouchTarget)
                        .toggleable(
                            value = isChecked,
                            onValueChange = { checked ->
                                val next = if (checked) selected + opt.value else selected - opt.value
                                actions.onChange(
                                    field,
                                    if (next.isEmpty()) JsonNull else FormJson.ofList(next),
                                )
                            },
                            enabled = enabled,
                            role = Role.Checkbox,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange = null leaves the toggle to the row, so the row is the one
                    // clickable item.
                    Checkbox(checked = isChecked, onCheckedChange = null, enabled = enabled)
                    OptionSwatch(color = opt.color, modifier = Modifier.padding(start = 8.dp))
                    Text(
                        text = opt.label,
                        modifier = Modifier.padding(start = 4.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}

/**
 * Yes/No (`yes_no`). Two side-by-side choice buttons that store a real
 * boolean. Payload is `JsonPrimitive(true|false)` or `JsonNull`; tapping the
 * active choice clears it (toggle off).
 *
 * The buttons are [minTouchTarget] tall and fill the card width with equal
 * weight.
 */
@Composable
fun YesNoFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // If FormJson.boolean yields null, neither comparison below matches, so both buttons are drawn
    // unselected.
    val current = FormJson.boolean(state.value)
    FieldScaffold(field = field, state = state, modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val enabled = state.enabled && !field.readonly
            // Tapping Yes while true sends JsonNull, and from false or unset it sends true.
            // Switching from No to Yes is a single tap.
            YesNoButton(
                label = "Yes",
                selected = current == true,
                color = BrandColors.green,
                enabled = enabled,
                onClick = { actions.onChange(field, if (current == true) JsonNull else JsonPrimitive(true)) },
                modifier = Modifier.weight(1f),
            )
            // Mirrors Yes: tapping No while false clears the value, and otherwise it stores false.
            YesNoButton(
                label = "No",
                selected = current == false,
                color = BrandColors.navy700,
                enabled = enabled,
                onClick = { actions.onChange(field, if (current == false) JsonNull else JsonPrimitive(false)) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** One filled-when-selected / outlined-when-not button of the Yes/No pair. */
@Composable
private fun YesNoButton(
    label: String,
    selected: Boolean,
    color: androidx.compose.ui.graphics.Color,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selected buttons always use white text, unlike CategoryButton, which picks its text color
    // from luminance.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.height(minTouchTarget),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = color,
                contentColor = androidx.compose.ui.graphics.Color.White,
            ),
        ) {
            Text(text = label, style = MaterialTheme.typography.titleMedium)
        }
    } else {
        // Unselected Yes and No look the same: theme outline and onSurfaceVariant text. Only the
        // selected state shows the green or navy color.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.height(minTouchTarget),
            enabled = enabled,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Text(text = label, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// --------------------------------------------------------------------------- //
// Shared layout bits
// --------------------------------------------------------------------------- //

/**
 * A single tappable row (at least [minTouchTarget] tall) showing [text].
 * [trailingIcon] lets callers append a trailing icon/badge.
 */
@Composable
internal fun TappableRow(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailingIcon: @Composable () -> Unit = {},
) {
    // The min-height modifier comes before clickable, so the whole row, including any extra
    // height, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minTouchTarget)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text take the remaining width, which pushes trailingIcon to the end
        // edge.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        // The default empty lambda draws nothing, so the text alone fills the row.
        trailingIcon()
    }
}
