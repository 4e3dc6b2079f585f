/*
 * Renders the leads list and keeps every list control in one LeadFilter held as local Compose
 * state, alongside the current grouping and two sheet-visibility flags. Each change from the
 * search box, the quick chips, the filter sheet or the sort sheet replaces the whole LeadFilter,
 * through copy or a new instance, and the leads flow is observed for that value. The returned rows
 * are split into titled groups by groupLeads and drawn in a LazyColumn with sticky headers.
 * FilterSheet edits a private draft and hands back a finished LeadFilter only on Apply, while
 * SortSheet returns a single LeadSort.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ke.co.twinfusion.leadpulse.ui.components.EmptyState
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.LeadCard
import ke.co.twinfusion.leadpulse.ui.components.Pill
import ke.co.twinfusion.leadpulse.ui.state.LeadFilter
import ke.co.twinfusion.leadpulse.ui.state.LeadGrouping
import ke.co.twinfusion.leadpulse.ui.state.LeadRow
import ke.co.twinfusion.leadpulse.ui.state.LeadSort
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.rememberFlow
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/** Statuses offered in the filter sheet, as (token, label). */
private val LEAD_STATUSES = listOf(
    "new" to "New",
    "contacted" to "Contacted",
    "qualified" to "Qualified",
    "unqualified" to "Unqualified",
    "nurture" to "Nurture",
    "won" to "Won",
    "lost" to "Lost",
)

/**
 * Leads list: a search box, filter/sort chips, grouping (sticky bucket headers) and filter and
 * sort bottom sheets. Tapping a row opens the lead; the empty state offers to capture one.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LeadsScreen(
    onOpenLead: (String) -> Unit,
    onCapture: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The graph supplies the session and the lead data; the session is read only to decide whether
    // assignee filtering is offered.
    val graph = LocalUiGraph.current
    val session by graph.session.session.collectAsStateWithLifecycle()
    // Filter, grouping and sheet flags are kept with remember, not rememberSaveable, so they reset
    // whenever this screen leaves composition.
    var filter by remember { mutableStateOf(LeadFilter()) }
    var grouping by remember { mutableStateOf(LeadGrouping.NONE) }
    var showFilterSheet by remember { mutableStateOf(false) }
    var showSortSheet by remember { mutableStateOf(false) }

    // filter is passed both to rememberFlow and to observeLeads, so each new filter value reaches
    // the lead query; until the first emission, leads holds the empty initial list and the empty
    // state shows.
    val leads by rememberFlow(filter) { graph.leads.observeLeads(filter) }.collectAsStateWithLifecycle(emptyList())
    // The option lists for the filter sheet are observed with no key, independent of the filter.
    val stages by rememberFlow {
        graph.leads.observeStages()
    }.collectAsStateWithLifecycle(emptyList())
    val assignees by rememberFlow {
        graph.leads.observeAssignees()
    }.collectAsStateWithLifecycle(emptyList())
    val tags by rememberFlow { graph.leads.observeTags() }.collectAsStateWithLifecycle(emptyList())
    val sources by rememberFlow {
        graph.leads.observeSources()
    }.collectAsStateWithLifecycle(emptyList())

    // Any one of the three permissions is enough; without them the sheet receives no assignee
    // options and hides that section.
    val canAssign = session.permissions.any { it == "leads.view_team" || it == "leads.view_all" || it == "leads.assign" }
    val listState = rememberLazyListState()

    // Group the already-filtered rows.
    val groups = remember(leads, grouping) { groupLeads(leads, grouping) }

    Column(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // ---- Search. ----
        OutlinedTextField(
            value = filter.query,
            onValueChange = { filter = filter.copy(query = it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.gutter, vertical = Spacing.small),
            placeholder = { Text("Search name, phone, email, business, stage, source, notes…") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (filter.query.isNotEmpty()) {
                    // Clearing the search resets only query; every other filter field stays as it
                    // is.
                    IconButton(onClick = { filter = filter.copy(query = "") }) {
                        Icon(Icons.Filled.Close, contentDescription = "Clear search")
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            singleLine = true,
        )

        // ---- Chips row: Filters / Sort / quick filters. ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter),
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chip shows as selected and carries a count whenever activeFilterCount is above
            // zero, e.g. 2 gives "Filters (2)"; tapping it only opens the sheet.
            FilterChip(
                selected = filter.activeFilterCount > 0,
                onClick = { showFilterSheet = true },
                label = {
                    Text(if (filter.activeFilterCount > 0) "Filters (${filter.activeFilterCount})" else "Filters")
                },
                leadingIcon = { Icon(Icons.Filled.FilterList, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
            // Never drawn as selected; its label shows the current sort and tapping opens the sort
            // sheet.
            FilterChip(
                selected = false,
                onClick = { showSortSheet = true },
                label = { Text("Sort: ${filter.sort.label}") },
                leadingIcon = { Icon(Icons.Filled.Sort, contentDescription = null, modifier = Modifier.size(16.dp)) },
            )
            // Each quick chip flips one boolean directly on the live filter, with no sheet in
            // between; the filter sheet offers the same four toggles as drafts.
            FilterChip(
                selected = filter.onlyMine,
                onClick = { filter = filter.copy(onlyMine = !filter.onlyMine) },
                label = { Text("My leads") },
            )
            FilterChip(
                selected = filter.onlyOverdue,
                onClick = { filter = filter.copy(onlyOverdue = !filter.onlyOverdue) },
                label = { Text("Overdue") },
            )
            FilterChip(
                selected = filter.onlyWithGps,
                onClick = { filter = filter.copy(onlyWithGps = !filter.onlyWithGps) },
                label = { Text("With GPS") },
            )
            FilterChip(
                selected = filter.onlyPendingSync,
                onClick = { filter = filter.copy(onlyPendingSync = !filter.onlyPendingSync) },
                label = { Text("Pending sync") },
            )
        }

        // ---- Result count + grouping toggle, on one row. ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.gutter, vertical = Spacing.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pluralises by exact count: 1 gives "1 lead", while 0 and 2 give "0 leads" and "2
            // leads".
            Text(
                text = "${leads.size} lead${if (leads.size == 1) "" else "s"}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The weighted spacer pushes the grouping button to the end of the row.
            Spacer(Modifier.weight(1f))
            // Steps to the next LeadGrouping entry by ordinal and wraps with modulo, so the last
            // entry returns to the first; the button's label names the current grouping.
            TextButton(onClick = {
                grouping = LeadGrouping.entries[(grouping.ordinal + 1) % LeadGrouping.entries.size]
            }) { Text(grouping.label) }
        }

        // filter.isEmpty picks the message: with no filter active, an empty list means nothing is
        // stored; otherwise the filter excluded everything. "Clear filters" resets to a fresh
        // LeadFilter, which also drops the query, unlike the sheet's Clear all.
        if (leads.isEmpty()) {
            EmptyState(
                icon = Icons.Filled.Search,
                title = if (filter.isEmpty) "No leads on this device yet" else "Nothing matches",
                message = if (filter.isEmpty) {
                    "Capture your first lead — it is saved here straight away, network or not."
                } else {
                    "Try clearing a filter or searching for something shorter."
                },
                actionLabel = if (filter.isEmpty) "Capture a lead" else "Clear filters",
                onAction = { if (filter.isEmpty) onCapture() else filter = LeadFilter() },
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(
                    start = Spacing.gutter,
                    end = Spacing.gutter,
                    bottom = Spacing.bottomBarInset,
                ),
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // Groups are emitted in list order; an ungrouped list is one group with a null
                // title and so gets no header.
                for (group in groups) {
                    if (group.title != null) {
                        // Header keys are the title prefixed with "h-"; groupBy makes titles
                        // distinct, so two headers never share a key.
                        stickyHeader(key = "h-${group.title}") {
                            // The Surface fills the header with the screen background, so cards
                            // scrolling under a pinned header don't show through it.
                            Surface(color = MaterialTheme.colorScheme.background) {
                                Text(
                                    text = group.title,
                                    style = MaterialTheme.typography.labelLarge,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = Spacing.tiny),
                                )
                            }
                        }
                    }
                    // Rows are keyed by row.key, which is also the id passed to onOpenLead;
                    // LazyColumn requires these keys to be unique across the whole list.
                    items(group.rows, key = { it.key }) { row ->
                        LeadCard(
                            row = row,
                            onClick = { onOpenLead(row.key) },
                        )
                    }
                }
            }
        }
    }

    // Option lists are rebuilt on each recomposition while the sheet shows: ids and raw source
    // tokens are the values, names and humanised tokens the labels.
    if (showFilterSheet) {
        val stageOptions = stages.map { it.id to it.name }
        val sourceOptions = sources.map { it to Fmt.humanise(it) }
        val assigneeOptions = if (canAssign) assignees.map { it.id to it.name } else emptyList()
        // Apply swaps in the sheet's built filter. Clear all keeps only the current query, so
        // every other field, sort included, returns to LeadFilter's defaults.
        FilterSheet(
            filter = filter,
            stages = stageOptions,
            statuses = LEAD_STATUSES,
            sources = sourceOptions,
            tags = tags,
            assignees = assigneeOptions,
            onDismiss = { showFilterSheet = false },
            onApply = {
                filter = it
                showFilterSheet = false
            },
            onClear = {
                filter = LeadFilter(query = filter.query)
                showFilterSheet = false
            },
        )
    }

    // Picking a sort changes only filter.sort and closes the sheet; the new filter then drives the
    // leads flow like any other change.
    if (showSortSheet) {
        SortSheet(
            current = filter.sort,
            onDismiss = { showSortSheet = false },
            onPick = {
                filter = filter.copy(sort = it)
                showSortSheet = false
            },
        )
    }
}

/**
 * groupBy keeps keys in order of first appearance and rows in their incoming order, so both the
 * group order and the order within each group follow the sort already applied to the list.
 */
private fun groupLeads(rows: List<LeadRow>, grouping: LeadGrouping): List<LeadGroup> = when (grouping) {
    LeadGrouping.NONE -> listOf(LeadGroup(null, rows))
    // Stage grouping falls back to the humanised status when stageName is null, and to "No stage"
    // if that text is blank.
    LeadGrouping.STAGE ->
        rows.groupBy { it.stageName ?: Fmt.humanise(it.status).ifBlank { "No stage" } }
            .map { (k, v) -> LeadGroup(k, v) }
    // Rows with no assigneeName gather under "Unassigned".
    LeadGrouping.ASSIGNEE ->
        rows.groupBy { it.assigneeName ?: "Unassigned" }.map { (k, v) -> LeadGroup(k, v) }
    LeadGrouping.DATE ->
        rows.groupBy { row ->
            val anchor = row.lastActivityAtMillis ?: row.updatedAtMillis
            when {
                anchor == null -> "No activity"
                // Today and Yesterday compare calendar days from Fmt.epochDay; the later buckets
                // compare elapsed milliseconds instead, 86_400_000 per day.
                Fmt.epochDay(anchor) == Fmt.epochDay(System.currentTimeMillis()) -> "Today"
                Fmt.epochDay(anchor) == Fmt.epochDay(System.currentTimeMillis()) - 1 -> "Yesterday"
                // The checks run in order, so this bucket gets only rows older than yesterday yet
                // under 604_800_000 ms old. An anchor 3 days back lands here; one 10 days back
                // falls to This month, whose limit is 2_592_000_000 ms.
                System.currentTimeMillis() - anchor < 7L * 86_400_000L -> "This week"
                System.currentTimeMillis() - anchor < 30L * 86_400_000L -> "This month"
                else -> "Older"
            }
        }.map { (k, v) -> LeadGroup(k, v) }
}

// ------------------------------------------------------------------------------
// Filter bottom sheet — multi-select sections (stage / status / source /
// tag / assignee) plus quick toggles.
// ------------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterSheet(
    filter: LeadFilter,
    stages: List<Pair<Long, String>>,
    statuses: List<Pair<String, String>>,
    sources: List<Pair<String, String>>,
    tags: List<String>,
    assignees: List<Pair<Long, String>>,
    onDismiss: () -> Unit,
    onApply: (LeadFilter) -> Unit,
    onClear: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These are draft copies with unkeyed remember, seeded from filter when the sheet enters
    // composition. The caller removes the sheet on close, so each opening starts from the current
    // filter, and edits stay here until Apply.
    var stageIds by remember { mutableStateOf(filter.stageIds) }
    var statusSet by remember { mutableStateOf(filter.statuses) }
    var sourceSet by remember { mutableStateOf(filter.sources) }
    var tagSet by remember { mutableStateOf(filter.tags) }
    var assigneeIds by remember { mutableStateOf(filter.assigneeIds) }
    var onlyMine by remember { mutableStateOf(filter.onlyMine) }
    var onlyOverdue by remember { mutableStateOf(filter.onlyOverdue) }
    var onlyWithGps by remember { mutableStateOf(filter.onlyWithGps) }
    var onlyPendingSync by remember { mutableStateOf(filter.onlyPendingSync) }

    // Builds the result from the drafts, carrying query and sort through from the incoming filter
    // because this sheet does not edit them.
    fun build() = LeadFilter(
        query = filter.query,
        stageIds = stageIds,
        statuses = statusSet,
        sources = sourceSet,
        tags = tagSet,
        onlyMine = onlyMine,
        assigneeIds = assigneeIds,
        onlyOverdue = onlyOverdue,
        onlyWithGps = onlyWithGps,
        onlyPendingSync = onlyPendingSync,
        sort = filter.sort,
    )

    // Dismissing calls onDismiss, and the drafts are dropped without being applied.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.gutter)
                .padding(bottom = Spacing.xLarge),
        ) {
            Text("Filter leads", style = MaterialTheme.typography.titleLarge)

            // ---- Stage ----
            MultiSelectSection(
                title = "Stage",
                options = stages.map { it.first.toString() to it.second },
                selected = stageIds.map { it.toString() }.toSet(),
                onToggle = { id -> stageIds = stageIds.toggle(id.toLong()) },
            )

            // ---- Status ----
            MultiSelectSection(
                title = "Status",
                options = statuses,
                selected = statusSet,
                onToggle = { s -> statusSet = statusSet.toggle(s) },
            )

            // ---- Source ----
            if (sources.isNotEmpty()) {
                // An empty source list shows nothing here, the same result Stage and Status get
                // from MultiSelectSection's own empty guard.
                MultiSelectSection(
                    title = "Source",
                    options = sources,
                    selected = sourceSet,
                    onToggle = { s -> sourceSet = sourceSet.toggle(s) },
                )
            }

            // ---- Tag ----
            if (tags.isNotEmpty()) {
                // Each tag serves as both value and label.
                MultiSelectSection(
                    title = "Tag",
                    options = tags.map { it to it },
                    selected = tagSet,
                    onToggle = { t -> tagSet = tagSet.toggle(t) },
                )
            }

            // ---- Assignee (only offered when the user may see others' leads) ----
            if (assignees.isNotEmpty()) {
                // Long ids become strings for MultiSelectSection and are parsed back with toLong
                // on toggle, as in the Stage section; each string came from toString, so it always
                // parses.
                MultiSelectSection(
                    title = "Assigned to",
                    options = assignees.map { it.first.toString() to it.second },
                    selected = assigneeIds.map { it.toString() }.toSet(),
                    onToggle = { id -> assigneeIds = assigneeIds.toggle(id.toLong()) },
                )
            }

            // ---- Boolean toggles ----
            Spacer(Modifier.height(Spacing.medium))
            Text("Quick", style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // These toggles edit only the drafts, unlike the matching chips on the main
                // screen, which change the filter at once.
                FilterChip(selected = onlyMine, onClick = { onlyMine = !onlyMine }, label = { Text("My leads") })
                FilterChip(selected = onlyWithGps, onClick = { onlyWithGps = !onlyWithGps }, label = { Text("With GPS") })
                FilterChip(selected = onlyOverdue, onClick = { onlyOverdue = !onlyOverdue }, label = { Text("Overdue") })
                FilterChip(
                    selected = onlyPendingSync,
                    onClick = { onlyPendingSync = !onlyPendingSync },
                    label = { Text("Pending sync") },
                )
            }

            Spacer(Modifier.height(Spacing.large))
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.Top) {
                // Clear all hands control to the caller, which resets the filter itself; the
                // drafts here are not touched.
                TextButton(onClick = onClear, modifier = Modifier.weight(1f)) { Text("Clear all") }
                Button(onClick = { onApply(build()) }, modifier = Modifier.weight(1f).heightIn(min = Spacing.touchTarget)) {
                    Text("Apply")
                }
            }
        }
    }
}

/**
 * A labelled, horizontally scrolling row of toggleable [FilterChip]s, so it never
 * overflows the sheet width. Shows nothing when there are no options.
 */
@Composable
private fun MultiSelectSection(
    title: String,
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    // Returning before the spacer means an empty section adds neither a title nor a vertical gap.
    if (options.isEmpty()) return
    Spacer(Modifier.height(Spacing.medium))
    Text(title, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(Spacing.tiny))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected when its value is in selected; the value, not the label, goes to
        // onToggle.
        for ((value, label) in options) {
            FilterChip(
                selected = value in selected,
                onClick = { onToggle(value) },
                label = { Text(label) },
            )
        }
    }
}

/**
 * Returns a new set and leaves this one unchanged, so assigning the result to a state variable
 * registers as a change; e.g. {1,2}.toggle(2) gives {1}, and {1,2}.toggle(3) gives {1,2,3}.
 */
private fun <T> Set<T>.toggle(value: T): Set<T> = if (value in this) this - value else this + value

// ------------------------------------------------------------------------------
// Sort bottom sheet
// ------------------------------------------------------------------------------

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SortSheet(
    current: LeadSort,
    onDismiss: () -> Unit,
    onPick: (LeadSort) -> Unit,
) {
    // The sheet state is remembered inside this call and opens fully expanded.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = Spacing.gutter)
                .padding(bottom = Spacing.xLarge),
        ) {
            Text("Sort by", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(Spacing.small))
            // One row per LeadSort entry, in declaration order.
            for (option in LeadSort.entries) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = Spacing.touchTarget)
                        .padding(vertical = Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(option.label, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f).padding(end = Spacing.small))
                    // Only the current option gets the Current pill; its Apply button still calls
                    // onPick, which sets the same sort again.
                    if (option == current) Pill(text = "Current", color = BrandColors.teal)
                    Spacer(Modifier.width(Spacing.small))
                    TextButton(onClick = { onPick(option) }) { Text("Apply") }
                }
            }
        }
    }
}
