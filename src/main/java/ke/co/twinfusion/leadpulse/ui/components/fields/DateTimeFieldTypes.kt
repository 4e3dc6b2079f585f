package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.form.FormJson
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/** The wire form of a local date-time in [zone]: an ISO-8601 UTC instant, "2025-07-09T06:14:00Z". */
internal fun LocalDateTime.toWireInstant(zone: ZoneId): String = atZone(zone).toInstant().toString()

/** `date`: stores "yyyy-MM-dd". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val current = FormJson.string(state.value)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    var open by remember { mutableStateOf(false) }
    FieldScaffold(field, state, modifier) {
        PickerButton(
            text = current?.let { Fmt.date(Fmt.startOfDayMillis(it.toEpochDay())) } ?: "Choose a date",
            icon = Icons.Outlined.CalendarMonth,
            enabled = state.enabled && !field.readonly,
            onClick = { open = true },
        )
    }
    if (open) {
        val picker = rememberDatePickerState(initialSelectedDateMillis = current?.let(::utcMillis))
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let { actions.onChange(field, JsonPrimitive(utcDate(it).toString())) }
                    open = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } },
        ) { DatePicker(picker) }
    }
}

/** `time`: stores "HH:mm". */
@Composable
fun TimeFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val current = FormJson.string(state.value)?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
    var open by remember { mutableStateOf(false) }
    FieldScaffold(field, state, modifier) {
        PickerButton(
            text = current?.toString() ?: "Choose a time",
            icon = Icons.Outlined.Schedule,
            enabled = state.enabled && !field.readonly,
            onClick = { open = true },
        )
    }
    if (open) {
        TimeDialog(current, onDismiss = { open = false }) { time ->
            actions.onChange(field, JsonPrimitive(time.toString()))
            open = false
        }
    }
}

/** `datetime`: a date and a time of day in the device zone, stored as a UTC instant. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeFieldControl(
    field: FormField,
    state: FieldRenderState,
    actions: FieldActions,
    modifier: Modifier = Modifier,
) {
    val zone = ZoneId.systemDefault()
    val current = FormJson.string(state.value)
        ?.let { runCatching { Instant.parse(it).atZone(zone).toLocalDateTime() }.getOrNull() }
    val showDate = remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    val enabled = state.enabled && !field.readonly
    FieldScaffold(field, state, modifier) {
        HalfWidthRow(
            left = {
                PickerButton(
                    text = current?.let { Fmt.date(it.atZone(zone).toInstant().toEpochMilli()) } ?: "Date",
                    icon = Icons.Outlined.CalendarMonth,
                    enabled = enabled,
                    onClick = { showDate.value = true },
                )
            },
            right = {
                PickerButton(
                    text = current?.toLocalTime()?.toString() ?: "Time",
                    icon = Icons.Outlined.Schedule,
                    enabled = enabled,
                    onClick = { showTime = true },
                )
            },
        )
    }
    if (showDate.value) {
        val picker: DatePickerState = rememberDatePickerState(
            initialSelectedDateMillis = current?.toLocalDate()?.let(::utcMillis),
        )
        DatePickerDialog(
            onDismissRequest = { showDate.value = false },
            confirmButton = { DateTimeFieldControlContent(picker, current, actions, field, zone, showDate).Content() },
            dismissButton = { TextButton(onClick = { showDate.value = false }) { Text("Cancel") } },
        ) { DatePicker(picker) }
    }
    if (showTime) {
        TimeDialog(current?.toLocalTime(), onDismiss = { showTime = false }) { time ->
            // Without a date yet, the time is set on today.
            val date = current?.toLocalDate() ?: LocalDate.now(zone)
            actions.onChange(field, JsonPrimitive(LocalDateTime.of(date, time).toWireInstant(zone)))
            showTime = false
        }
    }
}

@Composable
private fun PickerButton(text: String, icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget),
        shape = MaterialTheme.shapes.medium,
    ) {
        Icon(icon, contentDescription = null)
        Text(text, modifier = Modifier.padding(start = 8.dp))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(initial: LocalTime?, onDismiss: () -> Unit, onPicked: (LocalTime) -> Unit) {
    val picker = rememberTimePickerState(initial?.hour ?: 9, initial?.minute ?: 0, is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPicked(LocalTime.of(picker.hour, picker.minute)) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        text = { TimePicker(picker) },
    )
}

/** Date pickers speak in UTC midnights. */
private fun utcMillis(date: LocalDate): Long = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

private fun utcDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
