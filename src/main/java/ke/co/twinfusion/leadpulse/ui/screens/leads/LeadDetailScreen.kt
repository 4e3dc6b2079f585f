/*
 * Renders one lead's detail screen: a top bar, a header, a row of quick actions and four tabs, all
 * fed by five flows from graph.leads that are collected as Compose state. Until the lead flow
 * emits, only a skeleton list shows; after that the selected tab decides which list or section is
 * composed. Taps in the action row, overview and follow-up tab do not write data themselves; they
 * set local state, and each piece of state opens a bottom sheet. A sheet's submit launches a write
 * in the screen's coroutine scope and then clears that state. Contact taps hand the lead's phone,
 * email or coordinates to ContactActions with the current Android context.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.AddTask
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ke.co.twinfusion.leadpulse.ui.components.ChangeStageSheet
import ke.co.twinfusion.leadpulse.ui.components.CompleteFollowUpSheet
import ke.co.twinfusion.leadpulse.ui.components.ConflictBadge
import ke.co.twinfusion.leadpulse.ui.components.ContactActions
import ke.co.twinfusion.leadpulse.ui.components.DetailRow
import ke.co.twinfusion.leadpulse.ui.components.EmptyState
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.GpsBadge
import ke.co.twinfusion.leadpulse.ui.components.InitialsAvatar
import ke.co.twinfusion.leadpulse.ui.components.LogActivitySheet
import ke.co.twinfusion.leadpulse.ui.components.PendingSyncBadge
import ke.co.twinfusion.leadpulse.ui.components.Pill
import ke.co.twinfusion.leadpulse.ui.components.PriorityChip
import ke.co.twinfusion.leadpulse.ui.components.RescheduleSheet
import ke.co.twinfusion.leadpulse.ui.components.ScheduleFollowUpSheet
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.components.SkeletonList
import ke.co.twinfusion.leadpulse.ui.components.StageBadge
import ke.co.twinfusion.leadpulse.ui.components.SyncFooterNote
import ke.co.twinfusion.leadpulse.ui.components.TagChip
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.state.LeadDetailUi
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.MediaRow
import ke.co.twinfusion.leadpulse.ui.state.TimelineEntry
import ke.co.twinfusion.leadpulse.ui.state.rememberFlow
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

// ───────────────────────────────────────────────────────────────────────────
//  Lead detail — one screen with a header that follows the lead, a prominent
//  action bar, and four tabs: overview, timeline, follow-ups, media.
// ───────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeadDetailScreen(
    leadKey: String,
    onBack: () -> Unit,
    onOpenSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // graph supplies every data flow below and is also passed to each write function the sheets
    // launch.
    val graph = LocalUiGraph.current
    // ContactActions needs this context for dialing, messaging, email and maps; the overview tab
    // reads its own copy inside its lazy item.
    val context = LocalContext.current
    // This scope belongs to the composable, so a write launched from a sheet is cancelled if the
    // screen leaves composition before the write finishes.
    val scope = rememberCoroutineScope()

    // Starts as null, which is the screen's loading signal: until observeLead emits, the content
    // area shows only the skeleton. The flow is built through rememberFlow with leadKey as its
    // argument, and collection runs only while the lifecycle is at least STARTED.
    val uiState = rememberFlow(leadKey) { graph.leads.observeLead(leadKey) }.collectAsStateWithLifecycle(null)
    // The three per-lead lists start empty, so a tab opened before its flow emits shows its empty
    // state instead of waiting.
    val timeline = rememberFlow(leadKey) { graph.leads.observeTimeline(leadKey) }.collectAsStateWithLifecycle(emptyList())
    val followUps = rememberFlow(leadKey) { graph.leads.observeFollowUps(leadKey) }.collectAsStateWithLifecycle(emptyList())
    val media = rememberFlow(leadKey) { graph.leads.observeMedia(leadKey) }.collectAsStateWithLifecycle(emptyList())
    // Stages do not depend on leadKey, so rememberFlow gets no argument here; this list only feeds
    // the stage sheet.
    val stages = rememberFlow { graph.leads.observeStages() }.collectAsStateWithLifecycle(emptyList())

    // Tab and sheet state use plain remember, not rememberSaveable, so a configuration change
    // resets the screen to the Overview tab with every sheet closed.
    var tab by remember { mutableStateOf(DetailTab.Overview) }
    // Null means the log sheet is closed; a non-null value both opens it and is passed as the
    // sheet's primary type. Every caller in this file sets "call".
    var logSheet by remember { mutableStateOf<String?>(null) } // activity type
    var scheduleSheet by remember { mutableStateOf(false) }
    var stageSheet by remember { mutableStateOf(false) }
    // completing and rescheduling hold the follow-up each sheet acts on; a non-null value is what
    // shows the sheet, and setting it back to null closes it.
    var completing by remember { mutableStateOf<FollowUpRow?>(null) }
    var rescheduling by remember { mutableStateOf<FollowUpRow?>(null) }

    // row is null whenever ui is null, so the top bar can render during loading by using the
    // fallbacks below.
    val ui = uiState.value
    val row = ui?.row

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        // Before the lead loads the title reads "Lead"; long names are cut to one
                        // line with an ellipsis.
                        Text(
                            row?.displayName ?: "Lead",
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (row != null) {
                            // Company wins over job title; with neither, an empty one-line Text is
                            // still composed under the name.
                            Text(
                                row.company ?: ui?.jobTitle ?: "",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    if (row?.pendingSync == true) {
                        // Both badges open the sync screen; they test separate flags, so neither,
                        // either or both can appear.
                        TextButton(onClick = onOpenSync) {
                            PendingSyncBadge()
                        }
                    }
                    if (row?.hasConflict == true) {
                        TextButton(onClick = onOpenSync) {
                            ConflictBadge()
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // return@Column leaves only this Column's content lambda, so the sheet code after the
            // Scaffold still runs on every pass, including while loading.
            if (ui == null) {
                SkeletonList(rows = 6, modifier = Modifier.fillMaxSize())
                return@Column
            }
            // Past the null check ui is smart-cast to non-null, so lead is the same object as row
            // without the null handling the top bar needs.
            val lead = ui.row

            // ── Header that follows the lead ──────────────────────────────
            LeadHeader(
                name = lead.displayName,
                subtitle = lead.company ?: ui.jobTitle,
                stageName = lead.stageName,
                stageKey = lead.stageKey,
                stageColor = lead.stageColorHex,
                status = lead.status,
                priority = lead.priority,
                hasPendingSync = lead.pendingSync,
                hasConflict = lead.hasConflict,
            )

            // ── Quick actions: call straight off the card ─────────────────
            ActionRow(
                onCall = { ContactActions.dial(context, lead.phone) },
                onWhatsApp = { ContactActions.whatsApp(context, lead.phone) },
                onSms = { ContactActions.sms(context, lead.phone) },
                onLog = { logSheet = "call" },
                onFollowUp = { scheduleSheet = true },
                onStage = { stageSheet = true },
            )

            // ── Tabs ──────────────────────────────────────────────────────
            TabRow(selectedTabIndex = DetailTab.entries.indexOf(tab)) {
                // Tab order and the selected index both come from the entry order of DetailTab:
                // with tab set to FollowUps, indexOf returns 2, so the third tab is highlighted.
                DetailTab.entries.forEach { t ->
                    Tab(selected = tab == t, onClick = { tab = t }, text = { Text(t.label) })
                }
            }

            // Only the selected tab is composed; switching tabs drops the other tab's composition,
            // including its scroll position, since no list state is hoisted here.
            when (tab) {
                // The overview's Log and Follow-up actions open the same sheets as the action row,
                // and its Edit action sets the stage sheet flag.
                DetailTab.Overview -> OverviewTab(
                    ui = ui,
                    onLog = { logSheet = "call" },
                    onFollowUp = { scheduleSheet = true },
                    onEdit = { stageSheet = true },
                )
                DetailTab.Timeline -> TimelineTab(timeline.value)
                // The follow-up tab reports which row was tapped; storing it in completing or
                // rescheduling is what opens the matching sheet below.
                DetailTab.FollowUps -> FollowUpsTab(followUps.value, onSchedule = { scheduleSheet = true }, onComplete = { completing = it }, onReschedule = { rescheduling = it })
                DetailTab.Media -> MediaTab(media.value)
            }
        }
    }

    // ── Bottom sheets ─────────────────────────────────────────────────────
    logSheet?.let { type ->
        LogActivitySheet(
            leadName = row?.displayName ?: "",
            onDismiss = { logSheet = null },
            onSubmit = { draft ->
                scope.launch { logLeadActivity(graph, leadKey, draft) }
                logSheet = null
            },
            primaryType = type,
        )
    }
    // Each sheet below follows one pattern: submit launches the write in scope, then clears its
    // state in the same callback, so the sheet closes at once without waiting for the write. Sheet
    // names fall back to an empty string when row is null.
    if (scheduleSheet) {
        ScheduleFollowUpSheet(
            leadName = row?.displayName ?: "",
            onDismiss = { scheduleSheet = false },
            onSubmit = { draft ->
                scope.launch { scheduleLeadFollowUp(graph, leadKey, draft) }
                scheduleSheet = false
            },
        )
    }
    // currentStageId is null while the lead is loading or has no stage; the sheet's chosen stage,
    // lost reason and geo go unchanged to changeLeadStage.
    if (stageSheet) {
        ChangeStageSheet(
            stages = stages.value,
            currentStageId = row?.stageId,
            onDismiss = { stageSheet = false },
            onSubmit = { stageId, lostReason, geo ->
                scope.launch { changeLeadStage(graph, leadKey, stageId, lostReason, geo) }
                stageSheet = false
            },
        )
    }
    // fu is the row captured when the button was tapped, so the write uses that snapshot even if
    // the follow-up list has changed since.
    completing?.let { fu ->
        CompleteFollowUpSheet(
            followUp = fu,
            onDismiss = { completing = null },
            onConfirm = { outcome, notes, logActivity, geo ->
                scope.launch { completeFollowUp(graph, fu, outcome, notes, logActivity, geo) }
                completing = null
            },
        )
    }
    // The new time and reason go to rescheduleFollowUp together with the captured row, and the
    // sheet closes straight after the launch.
    rescheduling?.let { fu ->
        RescheduleSheet(
            followUp = fu,
            onDismiss = { rescheduling = null },
            onConfirm = { at, reason ->
                scope.launch { rescheduleFollowUp(graph, fu, at, reason) }
                rescheduling = null
            },
        )
    }
}

// ───────────────────────────────────────────────────────────────────────────
//  Header
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun LeadHeader(
    name: String,
    subtitle: String?,
    stageName: String?,
    stageKey: String?,
    stageColor: String?,
    status: String?,
    priority: String,
    hasPendingSync: Boolean,
    hasConflict: Boolean,
) {
    // Avatar, spacer and a weighted text column share one row, so the column takes all width left
    // after the 46dp avatar and the medium spacer.
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = Spacing.gutter, vertical = Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialsAvatar(name = name, size = 46.dp)
        Spacer(Modifier.width(Spacing.medium))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank subtitle adds no line at all, unlike the top bar, which composes an
            // empty one.
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            }
            Spacer(Modifier.height(6.dp))
            // The badge row scrolls sideways instead of wrapping, so stage, priority and up to two
            // sync badges stay on one line on narrow screens.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // With no stage, StageBadge falls back on the lead's status.
                StageBadge(stageName, stageColor, stageKey, status = status)
                PriorityChip(priority)
                // These sync badges match the top-bar actions but have no click handler here.
                if (hasPendingSync) PendingSyncBadge()
                if (hasConflict) ConflictBadge()
            }
        }
    }
}

// ───────────────────────────────────────────────────────────────────────────
//  Quick-action bar
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun ActionRow(
    onCall: () -> Unit,
    onWhatsApp: () -> Unit,
    onSms: () -> Unit,
    onLog: () -> Unit,
    onFollowUp: () -> Unit,
    onStage: () -> Unit,
) {
    // Modifier order matters: background covers the full width, horizontalScroll comes next, and
    // padding after it sits inside the scrolled content, so the side padding scrolls with the
    // buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter, vertical = Spacing.small),
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        // Call, WhatsApp and SMS act at once through their callbacks; Log, Follow-up and Stage
        // only open sheets in the screen.
        ActionButton(Icons.Filled.Call, "Call", BrandColors.green, onCall)
        ActionButton(Icons.Filled.Chat, "WhatsApp", BrandColors.teal, onWhatsApp)
        ActionButton(Icons.AutoMirrored.Filled.Message, "SMS", BrandColors.cyan, onSms)
        ActionButton(Icons.Filled.EditNote, "Log", BrandColors.navy700, onLog)
        ActionButton(Icons.Filled.AddTask, "Follow-up", BrandColors.amber, onFollowUp)
        ActionButton(Icons.Filled.SwapHoriz, "Stage", BrandColors.purple, onStage)
    }
}

/**
 * Each button is a fixed-width column of a tinted circle and a one-line label, and the whole
 * column is the click target.
 */
@Composable
private fun ActionButton(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple follows the small shape; actionWidth comes
    // after padding, so the content area is 72dp and the full button is 72dp plus two
    // Spacing.small.
    Column(
        modifier = Modifier
            .clip(MaterialTheme.shapes.small)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.small, vertical = Spacing.tiny)
            .actionWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The circle is touch-target sized and filled with the tint at 14% alpha behind a
        // full-strength 20dp icon; the icon has no content description because the label beneath
        // names it.
        Box(
            modifier = Modifier
                .size(Spacing.touchTarget)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint) }
        Spacer(Modifier.height(Spacing.tiny))
        // One line per label keeps every button's label the same single line of labelSmall text.
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

// Fixed width so the action buttons line up evenly.
private fun Modifier.actionWidth(): Modifier = this.width(72.dp)

// ───────────────────────────────────────────────────────────────────────────
//  Overview tab
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun OverviewTab(
    ui: LeadDetailUi,
    onLog: () -> Unit,
    onFollowUp: () -> Unit,
    onEdit: () -> Unit,
) {
    val lead = ui.row
    // A LazyColumn of up to five items: details, quick actions, custom fields, lost reason and the
    // sync footer; the custom-field and lost-reason items exist only when they have content.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        // The three overview sections share one lazy item, so they compose and scroll as a block;
        // context is read here because LocalContext can only be read inside a composable scope.
        item {
            val context = LocalContext.current
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.medium)) {
                // Rows get raw or Fmt-formatted values; how a null value displays is left to
                // DetailRow.
                SectionCard(title = "Lead details", actionLabel = "Edit", onAction = onEdit) {
                    DetailRow(Icons.Filled.Business, "Company", lead.company)
                    DetailRow(Icons.Filled.WorkOutline, "Position", ui.jobTitle)
                    DetailRow(Icons.Filled.AttachMoney, "Estimated value", Fmt.money(lead.value, lead.currency))
                    DetailRow(Icons.Filled.Language, "Source", Fmt.humanise(lead.source))
                    DetailRow(Icons.Filled.Flag, "Priority", Fmt.humanise(lead.priority))
                    DetailRow(Icons.Filled.Schedule, "Created", Fmt.smartDateTime(lead.createdAtMillis))
                    DetailRow(Icons.Filled.History, "Last activity", Fmt.relative(lead.lastActivityAtMillis))
                    DetailRow(Icons.Filled.Person, "Owner", lead.assigneeName)
                    DetailRow(Icons.Filled.EventAvailable, "Task due", Fmt.smartDateTime(lead.nextFollowUpAtMillis))
                    // The tag row is added only when tags exist, and it scrolls sideways rather
                    // than wrapping.
                    if (lead.tags.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = Spacing.small),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) { lead.tags.forEach { TagChip(it) } }
                    }
                }

                // The email callback closes over this item's context and the lead, passing the
                // lead's email and display name to ContactActions.email.
                with(ContactSection(lead, ui) { ContactActions.email(context, lead.email, lead.displayName) }) { Content() }

                // The map thumbnail, coordinates and a Navigate row; with no geo, a line that says so.
                OverviewTabWhereCapturedSection(
                    lead,
                    onOpenMap = { lead.geo?.let { ContactActions.openMap(context, it.lat, it.lng) } },
                    onNavigate = { lead.geo?.let { ContactActions.navigateTo(context, it.lat, it.lng, lead.displayName) } },
                )(this@item)
            }
        }

        // This item repeats the Log and Follow-up entry points from the action bar by calling the
        // same callbacks.
        item {
            SectionCard(title = "Quick actions") {
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                    AssistChip(
                        onClick = onLog,
                        label = { Text("Log activity") },
                        leadingIcon = { Icon(Icons.Filled.EditNote, null, modifier = Modifier.size(16.dp)) },
                    )
                    AssistChip(
                        onClick = onFollowUp,
                        label = { Text("Schedule follow-up") },
                        leadingIcon = { Icon(Icons.Filled.AddTask, null, modifier = Modifier.size(16.dp)) },
                    )
                }
            }
        }

        // With no custom fields no card is added, so leads without them show no empty section.
        if (ui.customFields.isNotEmpty()) {
            item {
                SectionCard(title = "More details") {
                    // Each entry is shown as a detail row of its label and value.
                    ui.customFields.forEach { DetailRow(Icons.Filled.Tune, it.label, it.displayValue) }
                }
            }
        }

        // A null or blank lost reason skips the whole section.
        if (!ui.lostReason.isNullOrBlank()) {
            item {
                SectionCard(title = "Lost reason") {
                    Text(ui.lostReason, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }

        // The footer is always the last item, shown whether or not anything is waiting to upload.
        item { SyncFooterNote("Details marked with a small cloud are saved on this device and waiting to upload.") }
    }
}

/**
 * A 96dp-tall clickable card painted with a three-stop navy-to-teal gradient; a large faint map
 * icon sits at the end, while the caller's icon and a label of up to two lines sit bottom-start.
 */
@Composable
internal fun MapThumbnail(label: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(
                Brush.linearGradient(
                    listOf(BrandColors.navy, BrandColors.navy700, BrandColors.teal700),
                ),
            )
            .clickable(onClick = onClick)
            .padding(Spacing.medium),
    ) {
        // The map glyph is decoration only: no content description, 25% white, and drawn first so
        // the label column renders over it.
        Icon(
            imageVector = Icons.Filled.Map,
            contentDescription = null,
            modifier = Modifier.align(Alignment.CenterEnd).size(64.dp),
            tint = Color.White.copy(alpha = 0.25f),
        )
        Column(modifier = Modifier.align(Alignment.BottomStart)) {
            icon()
            Spacer(Modifier.height(Spacing.tiny))
            Text(label, style = MaterialTheme.typography.labelMedium, color = Color.White, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// ───────────────────────────────────────────────────────────────────────────
//  Timeline tab
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun TimelineTab(entries: List<TimelineEntry>) {
    // With no entries the tab returns after the empty state, so neither list nor footer is
    // composed.
    if (entries.isEmpty()) {
        EmptyState(
            Icons.Filled.Timeline,
            "Nothing has happened yet",
            "Calls, visits, messages, stage changes and form submissions all appear here.",
        )
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // Items are keyed by entry.key, so Compose keeps each row's state when entries move;
        // LazyColumn requires these keys to be unique within the list.
        items(entries, key = { it.key }) { entry -> TimelineItem(entry) }
        item { SyncFooterNote("Items with a small cloud are logged on this device and waiting to upload.") }
    }
}

@Composable
private fun TimelineItem(entry: TimelineEntry) {
    // The same accent colours the dot and the outcome pill, so both signal the activity type.
    val accent = timelineAccent(entry)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // Rail with the timeline dot.
        Column(
            modifier = Modifier.width(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The rail is a 10dp dot over a 2dp line; the line has a fixed 48dp height and does
            // not follow the entry's height.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(accent),
            )
            Box(modifier = Modifier.width(2.dp).height(48.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)))
        }
        Column(modifier = Modifier.weight(1f).padding(bottom = Spacing.small)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the row's remaining width, which pushes the pending badge to the
                // end.
                Text(entry.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                if (entry.pendingSync) PendingSyncBadge(Modifier, true)
            }
            // " · " and the actor name are appended only when actorName is non-null; with a null
            // actor the line is just the formatted time.
            Text(
                Fmt.smartDateTime(entry.occurredAtMillis) + (entry.actorName?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (!entry.body.isNullOrBlank()) {
                Text(entry.body, style = MaterialTheme.typography.bodyMedium)
            }
            // Outcome, duration and GPS badge each appear only when present, so this row can be
            // empty.
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (!entry.outcome.isNullOrBlank()) {
                    Pill(Fmt.humanise(entry.outcome), accent, Modifier, false)
                }
                // Only null is skipped, so a duration of 0 is still shown.
                if (entry.durationMinutes != null) {
                    Text(Fmt.duration(entry.durationMinutes), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (entry.geo != null) GpsBadge(entry.geo)
            }
        }
    }
}

// Accent colour of a timeline entry, by activity type.
private fun timelineAccent(entry: TimelineEntry): Color = when (entry.type) {
    "call" -> BrandColors.green
    "visit" -> BrandColors.teal
    "email" -> BrandColors.navy700
    "whatsapp" -> BrandColors.lime
    "sms" -> BrandColors.cyan
    "meeting" -> BrandColors.cyan
    "stage_change" -> BrandColors.amber
    "assignment" -> BrandColors.purple
    else -> BrandColors.textMuted
}

// ───────────────────────────────────────────────────────────────────────────
//  Follow-ups tab
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun FollowUpsTab(
    followUps: List<FollowUpRow>,
    onSchedule: () -> Unit,
    onComplete: (FollowUpRow) -> Unit,
    onReschedule: (FollowUpRow) -> Unit,
) {
    // The empty state's "Schedule one" calls onSchedule, which in the screen opens the schedule
    // sheet; the list and footer are then skipped.
    if (followUps.isEmpty()) {
        EmptyState(
            Icons.Filled.AddTask,
            "No follow-ups",
            "Schedule the next step so this lead does not go cold.",
            actionLabel = "Schedule one",
            onAction = onSchedule,
        )
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(Spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // Cards are keyed by follow-up key and all use the warning surface, whatever their due
        // time or priority.
        items(followUps, key = { it.key }) { fu ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = BrandColors.warningSurface,
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) {
                Column(modifier = Modifier.padding(Spacing.medium)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.AddTask, null, modifier = Modifier.size(16.dp), tint = BrandColors.amber)
                        Spacer(Modifier.width(6.dp))
                        Text(fu.title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                        if (fu.pendingSync) PendingSyncBadge()
                    }
                    // Notes are optional and cut to three lines with an ellipsis.
                    if (!fu.notes.isNullOrBlank()) {
                        Text(fu.notes, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                    // With a priority the line reads the humanised priority, a middle dot, then
                    // the due time; with a null priority only the due time shows.
                    Text(
                        (fu.priority?.let { Fmt.humanise(it) + " · " } ?: "") + Fmt.smartDateTime(fu.dueAtMillis),
                        style = MaterialTheme.typography.labelMedium,
                        color = BrandColors.warning,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = Spacing.small),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        // Both buttons hand the card's own row up, so the screen can hold it for
                        // the sheet it opens.
                        OutlinedButton(onClick = { onReschedule(fu) }) { Text("Reschedule") }
                        Spacer(Modifier.width(Spacing.small))
                        Button(
                            onClick = { onComplete(fu) },
                            colors = ButtonDefaults.buttonColors(containerColor = BrandColors.green),
                        ) {
                            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(Spacing.tiny))
                            Text("Complete")
                        }
                    }
                }
            }
        }
        // The footer follows the last card, whether or not any follow-up is pending sync.
        item { SyncFooterNote("Follow-ups marked with a small cloud were created offline and sync shortly.") }
    }
}

// ───────────────────────────────────────────────────────────────────────────
//  Media tab
// ───────────────────────────────────────────────────────────────────────────

@Composable
private fun MediaTab(media: List<MediaRow>) {
    // With no media the tab returns after the empty state, so neither list nor footer is composed.
    if (media.isEmpty()) {
        EmptyState(
            Icons.Filled.Image,
            "No photos yet",
            "Photos taken during capture or while logging a visit appear here, with their upload state.",
        )
        return
    }
    // Of the four tabs, only this list adds navigation-bar padding.
    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(Spacing.gutter),
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        items(media, key = { it.key }) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            ) {
                // Every row shows the same image icon on a 10% primary tint; the photo itself is
                // not drawn here.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Image, null, modifier = Modifier.size(26.dp), tint = MaterialTheme.colorScheme.primary) }
                Column(modifier = Modifier.weight(1f)) {
                    // A blank kind falls back to "Visit photo".
                    Text(Fmt.humanise(row.kind).ifBlank { "Visit photo" }, style = MaterialTheme.typography.titleSmall)
                    // The subtitle joins coordinates, or "No GPS tag" when geo is null, with the
                    // relative capture time.
                    Text(
                        (row.geo?.let { Fmt.coordinates(it) } ?: "No GPS tag") +
                            " · " + Fmt.relative(row.takenAtMillis),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                when {
                    // A remote URL counts as uploaded whatever the state says. FAILED is shown
                    // as "Retrying". Any other state shows as waiting.
                    row.remoteUrl != null || row.state == MediaUploadState.UPLOADED -> Pill("Uploaded", BrandColors.green)
                    // Example: a row with a remote URL and state FAILED shows "Uploaded", because
                    // the remote URL branch is tested before this one.
                    row.state == MediaUploadState.FAILED -> Pill("Retrying", BrandColors.red)
                    else -> Pill("Waiting to upload", BrandColors.amber)
                }
            }
        }
        // The footer follows the last media row, whether or not any photo is still waiting.
        item { SyncFooterNote("Photos that have not uploaded yet are stored on this device and retry in the background.") }
    }
}

// ───────────────────────────────────────────────────────────────────────────
//  View helpers
// ───────────────────────────────────────────────────────────────────────────

internal enum class DetailTab(val label: String) {
    /**
     * Entry order sets both the tab order and the index TabRow selects, so reordering these
     * entries reorders the tabs; label is the text each tab shows.
     */
    Overview("Overview"),
    Timeline("Timeline"),
    FollowUps("Follow-ups"),
    Media("Media"),
}
