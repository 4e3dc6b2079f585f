/*
 * Builds the home dashboard as one scrolling list fed by state flows from the UI graph: session,
 * sync, update-banner state, a summary, recent leads, and today's and overdue follow-ups. Each
 * flow starts from an empty value, so the first frame shows empty sections until data arrives.
 * Follow-up rows do not act on their own. They set one of two local state holders, which opens the
 * matching bottom sheet. Confirming a sheet launches the repository call on the screen's coroutine
 * scope and clears the holder. Navigation goes back to the caller through the callback parameters.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ke.co.twinfusion.leadpulse.domain.model.FollowUpScope
import ke.co.twinfusion.leadpulse.ui.components.CompleteFollowUpSheet
import ke.co.twinfusion.leadpulse.ui.components.LeadCard
import ke.co.twinfusion.leadpulse.ui.components.RescheduleSheet
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.HomeSummary
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.rememberFlow
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import java.util.Calendar
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(
    onOpenLead: (String) -> Unit,
    onCapture: () -> Unit,
    onOpenLeads: () -> Unit,
    onOpenFollowUps: () -> Unit,
    onOpenSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every repository this screen reads or writes is reached through this single graph taken from
    // the composition.
    val graph = LocalUiGraph.current
    // This scope is cancelled when the screen leaves composition, so a complete or reschedule call
    // still running at that point is cancelled with it.
    val scope = rememberCoroutineScope()
    // Session, sync and update state are kept as State objects rather than unwrapped with by, so
    // child items receive them whole and read .value themselves.
    val session = graph.session.session.collectAsStateWithLifecycle()
    val syncState = graph.sync.state.collectAsStateWithLifecycle()
    val updates = graph.updates.state.collectAsStateWithLifecycle()
    // The summary starts as a default HomeSummary and is replaced on each emission; it is also
    // passed as a State to two child items.
    val summary = rememberFlow { graph.leads.observeHomeSummary() }.collectAsStateWithLifecycle(initialValue = HomeSummary())
    // These three are unwrapped with by into plain lists, each empty until its flow first emits.
    val recentLeads by rememberFlow { graph.leads.observeMyLeads(6) }.collectAsStateWithLifecycle(initialValue = emptyList())
    val today by rememberFlow { graph.followUps.observe(FollowUpScope.TODAY) }.collectAsStateWithLifecycle(initialValue = emptyList())
    val overdue by rememberFlow { graph.followUps.observe(FollowUpScope.OVERDUE) }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Each holder stores the row whose sheet is open, and null means no sheet. They use plain
    // remember, so an open sheet is lost if the activity is recreated.
    var completing by remember { mutableStateOf<FollowUpRow?>(null) }
    var rescheduling by remember { mutableStateOf<FollowUpRow?>(null) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(
            start = Spacing.gutter,
            end = Spacing.gutter,
            top = Spacing.medium,
            bottom = Spacing.bottomBarInset,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        // HomeScreenGreetingItem returns a content lambda, which is invoked here with this lazy
        // item scope as its receiver.
        item { HomeScreenGreetingItem(session).invoke(this) }
        item { CaptureCallToAction(onCapture = onCapture) }
        item {
            HomeScreenSummaryRow(
                onOpenLeads = onOpenLeads,
                onOpenFollowUps = onOpenFollowUps,
                summary = summary,
            ).invoke(this)
        }
        item {
            HomeStatCards(summary = summary)
        }
        item {
            SyncSummaryItem(
                scope = scope,
                graph = graph,
                onOpenSync = onOpenSync,
                syncState = syncState,
            )
        }
        // Reading updates.value here lets the list gain or drop the banner item whenever
        // showBanner changes.
        if (updates.value.showBanner) {
            item {
                UpdateBannerItem(graph = graph, update = updates)
            }
        }
        // The overdue section is left out entirely when there is nothing overdue. The today
        // section below is always added, even when its list is empty.
        if (overdue.isNotEmpty()) {
            item {
                FollowUpSection(
                    title = "Overdue",
                    rows = overdue,
                    onOpenFollowUps = onOpenFollowUps,
                    onOpenLead = onOpenLead,
                    onComplete = { completing = it },
                    onReschedule = { rescheduling = it },
                )
            }
        }
        item {
            FollowUpSection(
                title = "Today",
                rows = today,
                onOpenFollowUps = onOpenFollowUps,
                onOpenLead = onOpenLead,
                onComplete = { completing = it },
                onReschedule = { rescheduling = it },
            )
        }
        item {
            LeadsSectionHeader(onCapture = onCapture)
        }
        // The empty-state item replaces the cards when there are no leads. Otherwise each card is
        // keyed by lead.key, which keeps item identity stable across updates; a repeated key makes
        // LazyColumn throw.
        if (recentLeads.isEmpty()) {
            item { HomeScreenEmptyLeadsItem(onCapture = onCapture).invoke(this) }
        } else {
            items(recentLeads, key = { it.key }) { lead ->
                LeadCard(row = lead, onClick = { onOpenLead(lead.key) })
            }
        }
    }

    // The sheet is shown while a row is held. On confirm, the suspend call is launched and the
    // holder is cleared at once, so the sheet closes without waiting for the write to finish.
    completing?.let { row ->
        CompleteFollowUpSheet(
            followUp = row,
            onDismiss = { completing = null },
            onConfirm = { outcome, notes, logActivity, location ->
                scope.launch {
                    graph.followUps.complete(row.key, outcome, notes, logActivity, location)
                }
                completing = null
            },
        )
    }
    // This follows the same pattern as completing: the reschedule call for row.key runs in the
    // screen scope while the sheet closes immediately.
    rescheduling?.let { row ->
        RescheduleSheet(
            followUp = row,
            onDismiss = { rescheduling = null },
            onConfirm = { newAt, note ->
                scope.launch { graph.followUps.reschedule(row.key, newAt, note) }
                rescheduling = null
            },
        )
    }
}

/**
 * The hour comes from the device's default time zone, in the range 0 to 23. For example, 11 gives
 * morning, 12 through 16 give afternoon, and 17 onward gives evening.
 */
internal fun greeting(): String {
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when {
        hour < 12 -> "Good morning"
        hour < 17 -> "Good afternoon"
        else -> "Good evening"
    }
}

/**
 * This is a gradient banner whose single button calls onCapture. The button keeps at least the
 * touch-target height even when its text is small.
 */
@Composable
private fun CaptureCallToAction(onCapture: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(
                Brush.linearGradient(
                    listOf(BrandColors.teal700, BrandColors.teal, BrandColors.cyan),
                ),
            )
            .padding(Spacing.large),
    ) {
        Column {
            Text(
                text = "Capture a lead",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                text = "GPS-stamped, saved on this phone, synced later.",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.85f),
            )
            Spacer(modifier = Modifier.height(Spacing.medium))
            Button(
                onClick = onCapture,
                modifier = Modifier.heightIn(min = Spacing.touchTarget),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = BrandColors.navy,
                ),
            ) {
                Text(
                    "Open capture",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/** Heading of the recent-leads list, with a shortcut into capture. */
@Composable
private fun LeadsSectionHeader(onCapture: () -> Unit, modifier: Modifier = Modifier) {
    // weight(1f) lets the title take the spare width, which pushes the capture button to the end
    // of the row.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "Recent leads",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onCapture) {
            // The icon has no content description because the text label next to it already names
            // the action.
            Icon(Icons.Filled.AddLocationAlt, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(Spacing.small))
            Text("Start capture", fontWeight = FontWeight.SemiBold)
        }
    }
}
