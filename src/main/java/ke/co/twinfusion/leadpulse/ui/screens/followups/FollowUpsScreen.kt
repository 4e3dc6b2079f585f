/*
 * Builds two Compose screens for follow-ups. The first is a queue screen whose tabs filter rows by
 * scope and group them under per-day headers. The second shows a single calendar day that the user
 * steps through by epoch day. Both screens read their flows from the UI graph, and each flow is
 * rebuilt from the current scope or day. Two nullable rows decide which bottom sheet is open.
 * Confirming a sheet launches completeFollowUp or rescheduleFollowUp in the screen's coroutine
 * scope and clears the row at once, so the sheet closes without waiting for the work. Private
 * helpers at the end map each scope to its tab count, tab color and empty-state texts.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import ke.co.twinfusion.leadpulse.ui.components.CompleteFollowUpSheet
import ke.co.twinfusion.leadpulse.ui.components.ContactActions
import ke.co.twinfusion.leadpulse.ui.components.EmptyState
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.FollowUpCard
import ke.co.twinfusion.leadpulse.ui.components.RescheduleSheet
import ke.co.twinfusion.leadpulse.ui.state.FollowUpCounts
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.rememberFlow
import ke.co.twinfusion.leadpulse.ui.theme.FollowUpColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Follow-ups tab: queues by scope, rows grouped by due day
// ---------------------------------------------------------------------------

private val SCOPES: List<Pair<FollowUpScope, String>> = listOf(
    FollowUpScope.TODAY to "Today",
    FollowUpScope.OVERDUE to "Overdue",
    FollowUpScope.UPCOMING to "Upcoming",
    FollowUpScope.DONE to "Completed",
)

/**
 * Shows one scope's queue at a time. The card callback passes a row's leadKey to onOpenLead only
 * when that key is non-null. The calendar button passes today's epoch day to onOpenDay.
 */
@Composable
fun FollowUpsScreen(
    onOpenLead: (String) -> Unit,
    onOpenDay: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ui = LocalUiGraph.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember keeps the chosen tab only while this composable stays in composition. After
    // that it starts again at TODAY.
    var selected by remember { mutableStateOf(FollowUpScope.TODAY) }
    // A non-null value opens the matching sheet for that row. Dismissing or confirming the sheet
    // sets it back to null.
    var completing by remember { mutableStateOf<FollowUpRow?>(null) }
    var rescheduling by remember { mutableStateOf<FollowUpRow?>(null) }

    // Until the counts flow emits, every tab is labelled from a default FollowUpCounts().
    val counts by rememberFlow { ui.followUps.observeCounts() }
        .collectAsStateWithLifecycle(initialValue = FollowUpCounts())
    // The row flow is built from the selected scope, and selected is also passed to rememberFlow.
    // Collection starts from an empty list, so the empty state can show before the first emission.
    val rows by rememberFlow(selected) { ui.followUps.observe(selected) }
        .collectAsStateWithLifecycle(initialValue = emptyList())

    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.gutter, vertical = Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Your queues", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Converts the current time to an epoch day, which is the unit the day screen steps
            // in.
            IconButton(onClick = { onOpenDay(Fmt.epochDay(System.currentTimeMillis())) }) {
                Icon(Icons.Filled.CalendarMonth, contentDescription = "Calendar")
            }
        }
        // indexOfFirst returns -1 when nothing matches, and coerceAtLeast(0) turns that into a
        // valid index. Because selected is only ever set from SCOPES, the first tab is the
        // fallback in theory only.
        ScrollableTabRow(
            selectedTabIndex = SCOPES.indexOfFirst { it.first == selected }.coerceAtLeast(0),
            containerColor = MaterialTheme.colorScheme.surface,
            edgePadding = Spacing.gutter,
        ) {
            // Tabs follow the order of SCOPES, which fixes both the tab order and the index
            // computed above.
            SCOPES.forEach { (value, label) ->
                val count = counts.of(value)
                Tab(
                    selected = selected == value,
                    onClick = { selected = value },
                    text = { Text(if (count > 0) "$label ($count)" else label) },
                    selectedContentColor = colorFor(value),
                )
            }
        }
        // Each scope has its own empty-state wording, taken from emptyTitle and emptyMessage
        // below.
        if (rows.isEmpty()) {
            EmptyState(Icons.Filled.EventAvailable, emptyTitle(selected), emptyMessage(selected))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = Spacing.gutter,
                    end = Spacing.gutter,
                    top = Spacing.small,
                    bottom = Spacing.bottomBarInset,
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // groupBy keeps groups in the order their first row appears, so headers follow the
                // order the flow emits rows in. Rows without a due time fall under "No due date".
                // For example, two rows due on the same day plus one undated row give the headers
                // "<day> · 2" and "No due date · 1".
                rows.groupBy { it.dueAtMillis?.let(Fmt::dayHeader) ?: "No due date" }
                    .forEach { (groupHeader, items) ->
                        item(key = "h-$selected-$groupHeader") {
                            Text(
                                "$groupHeader · ${items.size}",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.background)
                                    .padding(vertical = Spacing.small),
                            )
                        }
                        // LazyColumn keys must be unique across the whole list, including header
                        // keys. A row key repeated in the flow's output would break the list.
                        items(items, key = { it.key }) { row ->
                            FollowUpCard(
                                followUp = row,
                                onOpenLead = { row.leadKey?.let(onOpenLead) },
                                onCall = { ContactActions.dial(context, row.leadPhone) },
                                onComplete = { completing = row },
                                onReschedule = { rescheduling = row },
                            )
                        }
                    }
            }
        }
    }

    // The launched coroutine captures row, so setting completing to null right after does not
    // affect the work. rememberCoroutineScope cancels that work if this screen leaves composition.
    completing?.let { row ->
        CompleteFollowUpSheet(
            followUp = row,
            onDismiss = { completing = null },
            onConfirm = { outcome, notes, logActivity, geo ->
                scope.launch { completeFollowUp(ui, row, outcome, notes, logActivity, geo) }
                completing = null
            },
        )
    }
    // Follows the same pattern as the complete sheet: launch the reschedule with the chosen due
    // time and reason, then close the sheet at once.
    rescheduling?.let { row ->
        RescheduleSheet(
            followUp = row,
            onDismiss = { rescheduling = null },
            onConfirm = { dueAtMillis, reason ->
                scope.launch { rescheduleFollowUp(ui, row, dueAtMillis, reason) }
                rescheduling = null
            },
        )
    }
}

// ---------------------------------------------------------------------------
// Follow-ups day: one calendar day, stepped with the arrow buttons
// ---------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUpDayScreen(
    initialEpochDay: Long,
    onBack: () -> Unit,
    onOpenLead: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val ui = LocalUiGraph.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key here, so a later change to initialEpochDay does not move the day already
    // shown.
    var day by remember { mutableStateOf(initialEpochDay) }
    var completing by remember { mutableStateOf<FollowUpRow?>(null) }
    var rescheduling by remember { mutableStateOf<FollowUpRow?>(null) }

    // Changing day rebuilds the flow for the new day, and the row list starts from empty again.
    val rows by rememberFlow(day) { ui.followUps.observeDay(day) }
        .collectAsStateWithLifecycle(initialValue = emptyList())

    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // dayHeader takes milliseconds, so the epoch day is first turned into the start of that
        // day in milliseconds.
        TopAppBar(
            title = { Text(Fmt.dayHeader(Fmt.startOfDayMillis(day))) },
            navigationIcon = {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.gutter, vertical = Spacing.small),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Steps back one epoch day, for example from 19500 to 19499. The new day changes the
            // flow above and so reloads the rows.
            IconButton(onClick = { day -= 1 }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Previous day")
            }
            // The count covers only the rows of the day currently shown.
            Text("${rows.size} scheduled", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
            IconButton(onClick = { day += 1 }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Next day")
            }
        }
        if (rows.isEmpty()) {
            // Shown for any day with no rows, whether the day is past or future.
            EmptyState(Icons.Filled.CalendarMonth, "Nothing on this day", "Swipe through the days or schedule a follow-up from a lead.")
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = Spacing.gutter, end = Spacing.gutter, bottom = Spacing.bottomBarInset),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // There are no day headers here, because every row belongs to the same day.
                items(rows, key = { it.key }) { row ->
                    FollowUpCard(
                        followUp = row,
                        onOpenLead = { row.leadKey?.let(onOpenLead) },
                        onCall = { ContactActions.dial(context, row.leadPhone) },
                        onComplete = { completing = row },
                        onReschedule = { rescheduling = row },
                    )
                }
                // The button is the last item inside the non-empty branch, so it appears only on
                // days that already have rows.
                item {
                    FilledTonalButton(
                        onClick = { },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                        // The leading spaces in the label put a gap between the icon and the text.
                        Text("  Add follow-up")
                    }
                }
            }
        }
    }

    // Uses the same sheet flow as the queue screen, and any pending work ends if this screen
    // leaves composition.
    completing?.let { row ->
        CompleteFollowUpSheet(
            followUp = row,
            onDismiss = { completing = null },
            onConfirm = { outcome, notes, logActivity, geo ->
                scope.launch { completeFollowUp(ui, row, outcome, notes, logActivity, geo) }
                completing = null
            },
        )
    }
    // Rescheduling can move the row off this day, and the next emission of the day flow then drops
    // it from the list.
    rescheduling?.let { row ->
        RescheduleSheet(
            followUp = row,
            onDismiss = { rescheduling = null },
            onConfirm = { dueAtMillis, reason ->
                scope.launch { rescheduleFollowUp(ui, row, dueAtMillis, reason) }
                rescheduling = null
            },
        )
    }
}

/**
 * This when is an expression over the enum, so adding a FollowUpScope fails to compile until it is
 * mapped here. DONE reads the field named completed.
 */
private fun FollowUpCounts.of(scope: FollowUpScope): Int = when (scope) {
    FollowUpScope.TODAY -> today
    FollowUpScope.OVERDUE -> overdue
    FollowUpScope.UPCOMING -> upcoming
    FollowUpScope.DONE -> completed
}

/**
 * The result becomes the selected tab's content color, so each scope's tab is tinted in its own
 * queue color.
 */
private fun colorFor(scope: FollowUpScope): Color = when (scope) {
    FollowUpScope.TODAY -> FollowUpColors.today
    FollowUpScope.OVERDUE -> FollowUpColors.overdue
    FollowUpScope.UPCOMING -> FollowUpColors.upcoming
    FollowUpScope.DONE -> FollowUpColors.done
}

/**
 * Gives the empty-state title for the selected scope. The message for the same scope comes from
 * emptyMessage.
 */
private fun emptyTitle(scope: FollowUpScope) = when (scope) {
    FollowUpScope.TODAY -> "Nothing due today"
    FollowUpScope.OVERDUE -> "Nothing overdue"
    FollowUpScope.UPCOMING -> "Nothing scheduled ahead"
    FollowUpScope.DONE -> "Nothing completed yet"
}

/**
 * Gives the text shown under the empty-state title. Like the helpers above, it is an exhaustive
 * when over every scope.
 */
private fun emptyMessage(scope: FollowUpScope) = when (scope) {
    FollowUpScope.TODAY -> "Schedule the next step from a lead and it shows up here."
    FollowUpScope.OVERDUE -> "You are on top of your queue."
    FollowUpScope.UPCOMING -> "Plan ahead from any lead's Follow-ups tab."
    FollowUpScope.DONE -> "Completed follow-ups, with their outcome and GPS, are kept here."
}
