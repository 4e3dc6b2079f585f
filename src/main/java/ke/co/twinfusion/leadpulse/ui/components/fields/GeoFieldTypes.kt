/*
 * Renders the form controls for a captured location and a structured address. Both controls keep
 * their value as a JSON object in state.value. Each control keeps its own remembered edit text. On
 * every keystroke it builds a new object with withAddress or withMember and passes it to
 * actions.onChange. Coordinates confirmed in ManualPinDialog go to actions.onManualLocation
 * instead. Blank text removes its key, and an object left with no keys is sent as JsonNull.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/**
 * Captured location: shows the coordinates, their precision or source and the
 * address, plus an optional manual pin entry.
 */
@Composable
fun GeolocationFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    enabled: Boolean,
    manualEntry: Boolean,
    modifier: Modifier = Modifier,
) {
    // Any value that is not a JSON object, including null, leaves loc null, and every read below
    // goes through FormJson on that null.
    val loc = state.value as? JsonObject
    val lat = FormJson.double(FormJson.get(loc, "lat"))
    val lng = FormJson.double(FormJson.get(loc, "lng"))
    val accuracy = FormJson.double(FormJson.get(loc, "accuracy"))
    val source = FormJson.string(FormJson.get(loc, "source"))
    val address = FormJson.string(FormJson.get(loc, "address")).orEmpty()
    var manualOpen by remember { mutableStateOf(false) }
    // Keyed by field.key, so the edit text starts over when this control shows a different field.
    // Keeping the text locally means what the user types, blanks included, is not replaced by the
    // stored value on each recomposition.
    var addressText by remember(field.key) { mutableStateOf(address) }
    // Copies in a stored address that becomes non-blank while the box is still empty. Text the
    // user has typed is never overwritten here.
    if (addressText != address && address.isNotBlank() && addressText.isBlank()) {
        addressText = address
    }
    FieldScaffold(field, state, modifier) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A source of "MANUAL" marks a pin typed by hand, and it changes the precision line
            // below.
            val isManual = source == "MANUAL"
            if (lat != null && lng != null) {
                // fmtCoord scales by 100000, rounds and scales back. For example, -1.132194
                // becomes -113219.4, which rounds to -113219 and prints as "-1.13219". Trailing
                // zeros are not kept, so 36.8 prints as "36.8".
                val coord = "${fmtCoord(lat)}, ${fmtCoord(lng)}"
                // The manual flag takes priority over accuracy. Otherwise an accuracy of 12.6
                // reads "Accurate to within 13 m". With no accuracy, the raw source text is shown,
                // or nothing at all.
                val precision = if (isManual) "Manual entry — flagged for review"
                else accuracy?.let { "Accurate to within ${it.roundToInt()} m" } ?: source.orEmpty()
                Text(
                    text = coord,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = precision,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(
                    text = "Location not captured yet.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only blank text on a required, non-readonly field counts as an error. A field that
            // is merely disabled is still flagged.
            val isError = addressText.isBlank() && state.required && !field.readonly
            // withAddress copies the other keys of loc, such as lat and lng, so editing the
            // address leaves the captured coordinates in place.
            OutlinedTextField(
                value = addressText,
                onValueChange = { text ->
                    addressText = text
                    actions.onChange(field, withAddress(loc, text))
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                enabled = enabled && !field.readonly,
                label = { Text("Address") },
                isError = isError,
                supportingText = {
                    when {
                        // An error from the form state replaces both the "Required" text and the
                        // hint.
                        state.error != null -> Text(state.error)
                        isError -> Text("Required")
                        else -> Text(state.hint ?: "Street and town, as a text address")
                    }
                },
                keyboardOptions =
                    KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            // The manual entry button appears only when the caller allows it, and it is disabled
            // under the same rule as the address box.
            if (manualEntry) {
                OutlinedButton(
                    onClick = { manualOpen = true },
                    enabled = enabled && !field.readonly,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Enter a location manually") }
            }
        }
    }
    // The dialog sits outside the scaffold and is shown only while manualOpen is true. Confirming
    // closes it after handing the pair to actions.onManualLocation, which decides how the value is
    // stored.
    if (manualOpen) {
        ManualPinDialog(
            initialLat = lat,
            initialLng = lng,
            onDismiss = { manualOpen = false },
            onConfirm = { newLat, newLng ->
                actions.onManualLocation(field, newLat, newLng)
                manualOpen = false
            },
        )
    }
}

/** Dialog for typing a latitude / longitude pair by hand. */
@Composable
fun ManualPinDialog(
    initialLat: Double?,
    initialLng: Double?,
    onDismiss: () -> Unit,
    onConfirm: (Double, Double) -> Unit,
) {
    // Remembered without a key, so the starting text is read when the dialog enters composition.
    // Each time it is reopened, it starts again from the current lat and lng.
    var latText by remember { mutableStateOf(initialLat?.toString().orEmpty()) }
    var lngText by remember { mutableStateOf(initialLng?.toString().orEmpty()) }
    // Parsed again on every recomposition from the trimmed text, so leading or trailing spaces are
    // accepted.
    val lat = latText.trim().toDoubleOrNull()
    val lng = lngText.trim().toDoubleOrNull()
    // The range bounds are inclusive. A latitude such as 95 parses, so its field shows no error,
    // but it keeps the confirm button disabled.
    val valid = lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0
    // The confirm click only checks that both values parsed. The range rule takes effect through
    // enabled = valid.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (lat != null && lng != null) onConfirm(lat, lng) },
                enabled = valid,
            ) { Text("Use this location") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Enter a location manually") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Type the coordinates from the map app, or from a colleague who " +
                        "has been to this site.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Empty text is not marked as an error. Only non-blank text that fails to parse
                // turns the field red.
                OutlinedTextField(
                    value = latText,
                    onValueChange = { latText = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = { Text("Latitude") },
                    placeholder = { Text("-1.13219") },
                    isError = latText.isNotBlank() && lat == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = lngText,
                    onValueChange = { lngText = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Longitude") },
                    placeholder = { Text("36.81543") },
                    isError = lngText.isNotBlank() && lng == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
        },
    )
}

/** Structured address block — outlined fields, two of them per row for the shorter parts. */
@Composable
fun AddressFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // Every AddressLine reads from and writes into this same object, one key each.
    val part = state.value as? JsonObject
    FieldScaffold(field, state, modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            AddressLine(field, part, "line1", "Street / building", actions, state)
            AddressLine(field, part, "line2", "Area / estate", actions, state)
            // Modifier.weight(1f) on both children splits each row into two equal halves.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AddressLine(field, part, "city", "Town / city", actions, state, Modifier.weight(1f))
                AddressLine(field, part, "postal", "Postal code", actions, state, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AddressLine(field, part, "region", "County / region", actions, state, Modifier.weight(1f))
                AddressLine(field, part, "country", "Country", actions, state, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Edits one key of the address object. It keeps local text keyed by field and part, and on each
 * change sends the whole object with that key set or removed.
 */
@Composable
private fun AddressLine(
    field: FormField,
    part: JsonObject?,
    partKey: String,
    label: String,
    actions: FieldActions,
    state: FieldRenderState,
    modifier: Modifier = Modifier,
) {
    val current = FormJson.string(FormJson.get(part, partKey)).orEmpty()
    var text by remember(field.key, partKey) { mutableStateOf(current) }
    // Stored text for this part fills the box only while the box is blank, the same rule the
    // location control uses.
    if (text.isBlank() && current.isNotBlank()) text = current
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            actions.onChange(field, withMember(part, partKey, it))
        },
        // heightIn(min = minTouchTarget) keeps each line at least a touch target tall,
        // also when two of them share a row.
        modifier = modifier.fillMaxWidth().heightIn(min = minTouchTarget),
        enabled = state.enabled && !field.readonly,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Next,
        ),
        singleLine = true,
        shape = MaterialTheme.shapes.medium,
    )
}

/** Sets the address text (or clears it when blank) on the geo object. */
internal fun withAddress(current: JsonObject?, address: String): JsonElement {
    // Copying into a LinkedHashMap keeps the existing key order and appends a new key at the end.
    // For example, {lat, lng} plus "Main St" gives {lat, lng, address}. Clearing the address of
    // {address: "x"} leaves no keys, so the result is JsonNull.
    val map = LinkedHashMap(current?.toMap() ?: emptyMap())
    if (address.isBlank()) map.remove("address") else map["address"] = JsonPrimitive(address)
    return if (map.isEmpty()) JsonNull else JsonObject(map)
}

/** Applies a single address part (or clears it when blank) onto the object. */
private fun withMember(current: JsonObject?, key: String, text: String): JsonElement {
    // Follows the same rules as withAddress, but for any key. Clearing the last remaining address
    // part turns the whole value into JsonNull.
    val map = LinkedHashMap(current?.toMap() ?: emptyMap())
    if (text.isBlank()) map.remove(key) else map[key] = JsonPrimitive(text)
    return if (map.isEmpty()) JsonNull else JsonObject(map)
}

/** Rounds to 5 decimal places. */
fun fmtCoord(value: Double): String =
    ((value * 100_000.0).roundToInt() / 100_000.0).toString()
