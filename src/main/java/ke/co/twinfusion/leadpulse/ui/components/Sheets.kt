package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.state.ActivityDraft
import ke.co.twinfusion.leadpulse.ui.state.FollowUpDraft
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.StageOption
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import ke.co.twinfusion.leadpulse.ui.theme.stageColor
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset

/** Activity types the backend takes, as (wire value, label). */
internal val ActivityTypes = listOf(
    "call" to "Call", "visit" to "Visit", "meeting" to "Meeting", "whatsapp" to "WhatsApp",
    "sms" to "SMS", "email" to "Email", "note" to "Note",
)

/** Outcomes offered when logging an activity or completing a follow-up. */
internal val Outcomes = listOf(
    "connected" to "Connected", "no_answer" to "No answer", "callback" to "Call back",
    "interested" to "Interested", "not_interested" to "Not interested",
)

private val Priorities = listOf("low" to "Low", "normal" to "Normal", "high" to "High", "urgent" to "Urgent")

/** Move a follow-up to another day; [onConfirm] gets the new due time and the (possibly blank) reason. */
@Composable
fun RescheduleSheet(
    followUp: FollowUpRow,
    onDismiss: () -> Unit,
    onConfirm: (dueAtMillis: Long, reason: String) -> Unit,
) {
    var due by remember { mutableStateOf<Long?>(null) }
    var reason by remember { mutableStateOf("") }
    // The new day keeps the follow-up's time of day.
    val time = followUp.dueAtMillis
        ?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime() } ?: LocalTime.of(9, 0)
    SheetFrame("Reschedule", "${followUp.title} · now ${Fmt.smartDateTime(followUp.dueAtMillis)}", onDismiss) {
        DuePicker(due, time) { due = it }
        OutlinedTextField(
            value = reason,
            onValueChange = { reason = it },
            label = { Text("Reason (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        SheetButtons("Reschedule", enabled = due != null, onDismiss = onDismiss) {
            due?.let { onConfirm(it, reason.trim()) }
        }
    }
}

/** Plan the next step with a lead; needs a title. */
@Composable
fun ScheduleFollowUpSheet(
    leadName: String,
    onDismiss: () -> Unit,
    onSubmit: (FollowUpDraft) -> Unit,
) {
    var title by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("call") }
    var priority by remember { mutableStateOf("normal") }
    var due by remember { mutableStateOf<Long?>(atTime(LocalDate.now().plusDays(1), LocalTime.of(9, 0))) }
    var notes by remember { mutableStateOf("") }
    SheetFrame("Schedule a follow-up", leadName, onDismiss) {
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("What needs doing") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        ChoiceChips(ActivityTypes.filter { it.first != "note" }, type) { type = it }
        DuePicker(due, LocalTime.of(9, 0)) { due = it }
        ChoiceChips(Priorities, priority) { priority = it }
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        SheetButtons("Schedule", enabled = title.isNotBlank() && due != null, onDismiss = onDismiss) {
            onSubmit(
                FollowUpDraft(
                    title = title.trim(),
                    type = type,
                    priority = priority,
                    dueAtMillis = due!!,
                    notes = notes.trim().ifBlank { null },
                ),
            )
        }
    }
}

/** Record a call, visit or message with a lead, starting on [primaryType]. */
@Composable
fun LogActivitySheet(
    leadName: String,
    onDismiss: () -> Unit,
    onSubmit: (ActivityDraft) -> Unit,
    primaryType: String,
) {
    var type by remember { mutableStateOf(primaryType) }
    var outcome by remember { mutableStateOf<String?>(null) }
    var notes by remember { mutableStateOf("") }
    SheetFrame("Log activity", leadName, onDismiss) {
        ChoiceChips(ActivityTypes, type) { type = it }
        Text("Outcome", style = MaterialTheme.typography.labelLarge)
        ChoiceChips(Outcomes, outcome) { outcome = if (outcome == it) null else it }
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes") },
            minLines = 3,
            modifier = Modifier.fillMaxWidth(),
        )
        SheetButtons("Save", enabled = true, onDismiss = onDismiss) {
            onSubmit(ActivityDraft(type = type, outcome = outcome, body = notes.trim().ifBlank { null }))
        }
    }
}

/** The bottom sheet every form sheet here sits in: a title, a subtitle and a scrolling column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SheetFrame(
    title: String,
    subtitle: String?,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter)
                .padding(bottom = Spacing.xLarge),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            content()
        }
    }
}

/** A sideways-scrolling row of single-choice chips over (value, label) pairs. */
@Composable
internal fun ChoiceChips(options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

@Composable
internal fun SheetButtons(confirmLabel: String, enabled: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small, Alignment.End),
    ) {
        TextButton(onClick = onDismiss) { Text("Cancel") }
        Button(onClick = onConfirm, enabled = enabled) { Text(confirmLabel) }
    }
}

/** Day chips (tomorrow, in 3 days, next week) and a date picker; the day is taken at [time]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DuePicker(dueAtMillis: Long?, time: LocalTime, onPick: (Long) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    val today = LocalDate.now()
    val days = listOf(1L to "Tomorrow", 3L to "In 3 days", 7L to "Next week")
    val chosenDay = dueAtMillis?.let { Fmt.epochDay(it) }
    Text(
        if (dueAtMillis == null) "When" else "Due ${Fmt.smartDateTime(dueAtMillis)}",
        style = MaterialTheme.typography.labelLarge,
    )
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        days.forEach { (offset, label) ->
            val day = today.plusDays(offset)
            FilterChip(
                selected = chosenDay == day.toEpochDay(),
                onClick = { onPick(atTime(day, time)) },
                label = { Text(label) },
            )
        }
        FilterChip(
            selected = chosenDay != null && days.none { today.plusDays(it.first).toEpochDay() == chosenDay },
            onClick = { picking = true },
            label = { Text("Pick a date") },
        )
    }
    if (picking) {
        val picker = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    // Picker millis are UTC midnights of the chosen day.
                    picker.selectedDateMillis?.let {
                        onPick(atTime(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate(), time))
                    }
                    picking = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel") } },
        ) { DatePicker(picker) }
    }
}

private fun atTime(day: LocalDate, time: LocalTime): Long =
    day.atTime(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

/**
 * Close a follow-up: an outcome is required; notes, logging it as an activity on the lead (on by
 * default) and the agent's location are optional.
 */
@Composable
fun CompleteFollowUpSheet(
    followUp: FollowUpRow,
    onDismiss: () -> Unit,
    onConfirm: (outcome: String, notes: String?, logActivity: Boolean, geo: GeoPoint?) -> Unit,
) {
    var outcome by remember { mutableStateOf<String?>(null) }
    var notes by remember { mutableStateOf("") }
    var logActivity by remember { mutableStateOf(true) }
    val geo = remember { mutableStateOf<GeoPoint?>(null) }
    SheetFrame("Complete follow-up", followUp.title, onDismiss) {
        Text("Outcome", style = MaterialTheme.typography.labelLarge)
        ChoiceChips(Outcomes, outcome) { outcome = it }
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Log it on the lead's timeline", modifier = Modifier.weight(1f))
            Switch(checked = logActivity, onCheckedChange = { logActivity = it })
        }
        LocationRow(geo)
        SheetButtons("Complete", enabled = outcome != null, onDismiss = onDismiss) {
            // An empty field goes on as null, which keeps the follow-up's stored notes.
            outcome?.let { onConfirm(it, notes.trim().ifBlank { null }, logActivity, geo.value) }
        }
    }
}

/** Move a lead to another pipeline stage; a lost stage also asks why. */
@Composable
fun ChangeStageSheet(
    stages: List<StageOption>,
    currentStageId: Long?,
    onDismiss: () -> Unit,
    onSubmit: (stageId: Long, lostReason: String?, geo: GeoPoint?) -> Unit,
) {
    var selected by remember { mutableStateOf(currentStageId) }
    var lostReason by remember { mutableStateOf("") }
    val geo = remember { mutableStateOf<GeoPoint?>(null) }
    val lost = stages.firstOrNull { it.id == selected }?.kind == "lost"
    SheetFrame("Change stage", null, onDismiss) {
        stages.sortedWith(StageOptionPositionComparator()).forEach { stage ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Spacing.touchTarget)
                    .selectable(selected = stage.id == selected, role = Role.RadioButton) { selected = stage.id },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = stage.id == selected, onClick = null)
                Box(
                    Modifier
                        .padding(horizontal = Spacing.small)
                        .size(10.dp)
                        .background(stageColor(stage.key, stage.colorHex), CircleShape),
                )
                Text(stage.name, style = MaterialTheme.typography.bodyLarge)
            }
        }
        if (lost) {
            OutlinedTextField(
                value = lostReason,
                onValueChange = { lostReason = it },
                label = { Text("Why was it lost?") },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        LocationRow(geo)
        SheetButtons(
            "Move",
            enabled = selected != null && selected != currentStageId && (!lost || lostReason.isNotBlank()),
            onDismiss = onDismiss,
        ) {
            selected?.let { onSubmit(it, if (lost) lostReason.trim().ifBlank { null } else null, geo.value) }
        }
    }
}
