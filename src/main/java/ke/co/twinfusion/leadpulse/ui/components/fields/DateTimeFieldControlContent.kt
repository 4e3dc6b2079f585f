/*
 * Provides the OK button for a date picker dialog. Pressing it turns the picked calendar day into
 * a date-time, reports it through actions.onChange as a JSON string built by toWireInstant(zone),
 * and then closes the dialog by clearing showDate.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import ke.co.twinfusion.leadpulse.domain.form.FormField
import kotlinx.serialization.json.JsonPrimitive

@OptIn(ExperimentalMaterial3Api::class)
internal class DateTimeFieldControlContent(
    private val pickerState: DatePickerState,
    private val current: LocalDateTime?,
    private val actions: FieldActions,
    private val field: FormField,
    private val zone: ZoneId,
    private val showDate: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The click handler is remembered against these inputs, so it is rebuilt whenever the
        // picker, current value, actions, field or zone changes, and never reads a stale one.
        val onDatePickedLambda =
            remember(
                pickerState,
                current,
                actions,
                field,
                zone,
            ) {
                {
                    val millis = pickerState.selectedDateMillis
                    if (millis != null) {
                        // The picker's millis mark UTC midnight, so they are read in UTC. Read in
                        // a UTC-5 zone, midnight of the 10th would turn into the 9th.
                        val date = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Keep the current time of day; a fresh value starts at 09:00.
                        val time = current?.toLocalTime() ?: LocalTime.of(9, 0)
                        actions.onChange(
                            field,
                            JsonPrimitive(LocalDateTime.of(date, time).toWireInstant(zone)),
                        )
                    }
                    // The dialog closes even when no date was picked, and in that case nothing is
                    // reported.
                    showDate.value = false
                }
            }
        TextButton(
            onClick = onDatePickedLambda,
            content = { Text("OK") },
        )
    }
}
