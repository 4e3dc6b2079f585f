/*
 * Provides two Compose form controls for numeric scale fields, each drawn inside FieldScaffold and
 * reporting edits as JSON values through actions.onChange. The rating control reads the stored
 * value as a rounded whole number and emits either the tapped index or JsonNull. The slider
 * derives its range and stop count from the field's validation bounds and a step prop, then snaps
 * each raw position before emitting. Both controls read the shown value from state.value, so it
 * changes only when the caller passes the new value back in state.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Renders a star rating or a slider showing its current numeric value.
 *
 * RATING: `max` (1..10) stars; tapping the current value clears it.
 * SLIDER: snaps to the field's min/max with step = `step` prop (default 1).
 */

@Composable
fun RatingFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // An out-of-range prop is clamped, so 0 draws 1 star and 25 draws 10.
    val max = field.propInt("max", 5).coerceIn(1, 10)
    // A value that FormJson.double maps to null counts as 0, so no star is filled; 3.6 rounds to 4
    // filled stars.
    val current = FormJson.double(state.value)?.roundToInt() ?: 0
    FieldScaffold(field, state, modifier) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            for (index in 1..max) {
                val filled = index <= current
                Icon(
                    imageVector = if (filled) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = null,
                    tint = if (filled) BrandColors.amber else MaterialTheme.colorScheme.outline,
                    modifier = Modifier
                        .size(40.dp)
                        .padding(end = 4.dp)
                        .semantics { contentDescription = "$index of $max" }
                        .clickable(enabled = state.enabled && !field.readonly) {
                            // Tapping the star equal to the current value sends JsonNull to clear
                            // the field; any other star sends its own index.
                            actions.onChange(field, if (index == current) JsonNull else JsonPrimitive(index))
                        },
                )
            }
            // The summary appears only for a positive value; a stored 7 with max 5 fills every
            // star and reads "7 / 5".
            if (current > 0) {
                Text(
                    "$current / $max",
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
fun SliderFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    // With no bounds set, the range is 0..10.
    val min = field.validation.minValue ?: 0.0
    // Keep the range at least one unit wide
    val max = maxOf(field.validation.maxValue ?: 10.0, min + 1.0)
    // A missing, zero or negative step falls back to 1.
    val step = field.propDouble("step", 1.0).takeIf { it > 0 } ?: 1.0
    // Slider counts interior stops, so this is intervals minus one: 0..10 with step 2.5 gives 4
    // intervals and 3 steps; a step wider than the range yields 0, and fine steps are capped at
    // 100.
    val steps = (((max - min) / step).roundToInt() - 1).coerceIn(0, 100)
    // A null value leaves the thumb at min while the centre label shows a dash.
    val current = FormJson.double(state.value)

    FieldScaffold(field, state, modifier) {
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    formatScale(min),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    current?.let { formatScale(it) } ?: "—",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    formatScale(max),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The stored value is clamped so one outside min..max draws at the nearest end; the
            // raw position is snapped to the step grid from min, e.g. raw 3.4 with min 0 and step
            // 2.5 gives 1.36, which rounds to 1 and becomes 2.5.
            Slider(
                value = (current ?: min).toFloat().coerceIn(min.toFloat(), max.toFloat()),
                onValueChange = { raw ->
                    val snapped = (((raw - min) / step).roundToInt() * step + min)
                        .coerceIn(min, max)
                    actions.onChange(field, JsonPrimitive(snapped))
                },
                valueRange = min.toFloat()..max.toFloat(),
                steps = steps,
                enabled = state.enabled && !field.readonly,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Whole values drop the decimal part, so 4.0 prints "4" while 2.5 prints "2.5".
 */
private fun formatScale(value: Double): String =
    if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
