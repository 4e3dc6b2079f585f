/*
 * Renders a repeatable group of form rows and turns each edit into a whole new JSON value for the
 * caller. The rows are read from state.value, each row's child fields are drawn through the
 * caller's renderChild, and every add, remove or child edit passes the rows captured at
 * composition time to one of the three private helpers. The rebuilt value then goes to
 * onRowsChange. Nothing is held locally, so the caller must write that value back into state
 * before the next recomposition can show it.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * An ordered set of rows, each an object keyed by its child fields.
 * Value is a JSON array of objects; `validation.maxFiles` caps the row count.
 */
@Composable
internal fun RepeaterFieldControl(
    field: FormField,
    state: FieldRenderState,
    renderChild: @Composable (field: FormField, state: FieldRenderState, onChange: (JsonElement?) -> Unit) -> Unit,
    onRowsChange: (JsonElement?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Anything other than a JsonArray, including null or JsonNull, gives no rows, and array
    // entries that are not objects are dropped. Row indices therefore count only objects: from
    // [{a:1}, 5, {b:2}], removing row 1 removes {b:2} and writes [{a:1}], so the 5 is lost too.
    val rows: List<JsonObject> =
        (state.value as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    // A null maxFiles means no cap on rows.
    val maxRows = field.validation.maxFiles

    FieldScaffold(field = field, state = state, modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Every click handler below captures this rows list, so each edit is computed from the
            // value at the last recomposition.
            rows.forEachIndexed { index, row ->
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Labels are 1-based, so row index 0 shows "1".
                            Text(
                                text = (index + 1).toString(),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.weight(1f),
                            )
                            // Removing the only row sends JsonNull rather than an empty array.
                            IconButton(
                                onClick = { onRowsChange(removeRow(rows, index)) },
                                enabled = state.enabled,
                                modifier = Modifier.size(32.dp),
                                content = {
                                    Icon(Icons.Outlined.Close, contentDescription = "Remove row", modifier = Modifier.size(16.dp))
                                },
                            )
                        }

                        // Only keys named by children are shown; a row key with no matching child
                        // is never drawn, but updateRow keeps it.
                        field.children.forEach { child ->
                            val childElement = row[child.key]
                            // A missing key gives the child a null value, and child states always
                            // carry a null error.
                            val childState = FieldRenderState(
                                value = childElement,
                                error = null,
                                required = child.required,
                                enabled = state.enabled,
                            )
                            // A child edit rewrites only that child's key in this row and sends
                            // the whole array up.
                            renderChild(child, childState) { updated ->
                                onRowsChange(updateRow(rows, index, child.key, updated))
                            }
                        }
                    }
                }
            }

            // With maxFiles = 3, three rows disable the button. The >= also disables it when a
            // value already holds more rows than the cap, but those rows are not trimmed.
            val atMax = maxRows != null && rows.size >= maxRows
            OutlinedButton(
                onClick = { onRowsChange(addRow(rows)) },
                enabled = state.enabled && !atMax,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = minTouchTarget),
            ) {
                Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                Text(
                    text = if (rows.isEmpty()) "Add an entry" else "Add another",
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
    }
}

/** Appends an empty row. */
private fun addRow(rows: List<JsonObject>): JsonElement = JsonArray(rows + JsonObject(emptyMap()))

/** Removes row [index]; empty → null. */
private fun removeRow(rows: List<JsonObject>, index: Int): JsonElement {
    // Copies the list so the captured rows are not changed; an out-of-range index leaves the copy
    // as it was.
    val next = rows.toMutableList()
    if (index in next.indices) next.removeAt(index)
    return if (next.isEmpty()) JsonNull else JsonArray(next)
}

/** Sets [key] within row [index]; a null/empty child value deletes the key. */
private fun updateRow(
    rows: List<JsonObject>,
    index: Int,
    key: String,
    value: JsonElement?,
): JsonElement {
    val next = rows.toMutableList()
    // An out-of-range index returns the rows unchanged, as an array even when empty, unlike
    // removeRow.
    if (index !in next.indices) return JsonArray(next)
    val row = next[index].toMutableMap()
    // Deleting the last key keeps the row as {}; rows leave the array only through removeRow.
    if (value == null || FormJson.isEmpty(value)) row.remove(key) else row[key] = value
    next[index] = JsonObject(row)
    return JsonArray(next)
}
