/*
 * Renders the input for a geolocation form field: an optional free-text area box, a button that
 * asks the caller to capture the device location, an optional button that opens a manual pin
 * dialog, and a summary card once coordinates exist. The composable keeps no state of its own. The
 * caller passes the stored JSON value, the coordinates, the capture flag and two MutableState
 * holders, and every edit goes back out through FieldActions. The pin button only sets
 * showPinDialog, so showing the dialog and saving its result are left to the caller.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonPin
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.R
import ke.co.twinfusion.leadpulse.domain.form.FormField
import kotlinx.serialization.json.JsonObject
import kotlin.math.roundToInt

/**
 * lat, lng, source and accuracy arrive as separate arguments beside value, so the caller must keep
 * them consistent with the stored JSON that withAddress rewrites.
 */
@Composable
internal fun GeolocationFieldControlContent(
    field: FormField,
    state: FieldRenderState,
    areaDraft: MutableState<String>,
    actions: FieldActions,
    value: JsonObject,
    lat: Double?,
    lng: Double?,
    capturing: Boolean,
    allowManualPin: Boolean,
    showPinDialog: MutableState<Boolean>,
    source: String?,
    accuracy: Double?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The row below uses the same flag for its top padding, so there is no 10 dp gap when the
        // area box is absent.
        if (field.allowsManualArea) {
            // Editing is blocked through enabled, since readOnly is fixed at false. isError lights
            // up for any state.error, even one caused by missing coordinates rather than the area
            // text.
            OutlinedTextField(
                value = areaDraft.value,
                onValueChange = { input ->
                    areaDraft.value = input
                    // The typed area is merged into the stored location value
                    actions.onChange(field, withAddress(value, input))
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
                enabled = state.enabled && !field.readonly,
                readOnly = false,
                label = { ManualAreaLabel(field) },
                placeholder = { ManualAreaPlaceholder() },
                isError = state.error != null,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (field.allowsManualArea) 10.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled while capturing, so a second capture cannot start until the caller clears
            // the flag.
            FilledTonalButton(
                onClick = { actions.onCaptureLocation(field) },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = minTouchTarget),
                enabled = state.enabled && !field.readonly && !capturing,
                shape = MaterialTheme.shapes.medium,
            ) {
                CaptureLabel(capturing)
            }
            if (allowManualPin) {
                // Unlike the capture button, this stays enabled during a capture, so a manual pin
                // can still be chosen then.
                OutlinedButton(
                    onClick = { showPinDialog.value = true },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = minTouchTarget),
                    enabled = state.enabled && !field.readonly,
                    shape = MaterialTheme.shapes.medium,
                ) {
                    PinButtonLabel()
                }
            }
        }
        // Both coordinates are required; a value with only one of them shows no card.
        if (lat != null && lng != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                PinSummary(lat, lng, source, accuracy)
            }
        }
    }
}

/**
 * A button's content lambda is a RowScope, so the icon, spacer and text here sit in one line;
 * while capturing only the progress text is shown.
 */
@Composable
private fun CaptureLabel(capturing: Boolean) {
    if (capturing) {
        Text(stringResource(R.string.field_gps_acquiring))
    } else {
        Icon(Icons.Outlined.PersonPin, contentDescription = null, modifier = Modifier.height(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.field_pin_location))
    }
}

@Composable
private fun RowScope.PinButtonLabel() {
    Icon(Icons.Outlined.PersonPin, contentDescription = null, modifier = Modifier.height(20.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.field_pin_manual))
}

/** The manual area box's label: the field's `area_label` prop, "Area" by default. */
@Composable
internal fun ManualAreaLabel(field: FormField) {
    Text(field.areaLabel)
}

@Composable
internal fun ManualAreaPlaceholder() {
    Text("Estate, village or landmark")
}

/** The captured pin: coordinates, then how precise they are or where they came from. */
@Composable
internal fun PinSummary(lat: Double, lng: Double, source: String?, accuracy: Double?) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text("${fmtCoord(lat)}, ${fmtCoord(lng)}", style = MaterialTheme.typography.titleSmall)
        Text(
            when {
                source.equals("manual", ignoreCase = true) -> "Pinned by hand — flagged for review"
                accuracy != null -> "Accurate to within ${accuracy.roundToInt()} m"
                else -> source.orEmpty()
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
