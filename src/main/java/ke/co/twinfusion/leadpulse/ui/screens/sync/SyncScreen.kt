/*
 * Builds the sync centre as a single scrolling list from the sync and update services found
 * through LocalUiGraph. The sync state, outbox, conflicts and failed-media streams are collected
 * as lifecycle-aware Compose state. They are then laid out in a fixed order: summary, optional
 * update banner, last sync, conflicts, outbox, then failed media. Each card receives plain
 * callbacks. Those callbacks launch the suspending sync calls, such as resolveConflict, retry,
 * discard and retryMedia, on a coroutine scope owned by this composition. The card composables
 * only render a row and report clicks, so all side effects stay in SyncScreen.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.launch

import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.Pill
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.ConflictRow
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.MediaRow
import ke.co.twinfusion.leadpulse.ui.state.OutboxRow
import ke.co.twinfusion.leadpulse.ui.state.rememberFlow
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * **Sync centre** — the operator's read-and-act view on the offline pipeline:
 *
 *  - the current sync state and, when available, the app update banner;
 *  - the **conflict inbox** with a field-level client-vs-server comparison and keep-
 *    mine / keep-server / open-lead actions;
 *  - the **outbox** list with per-item status + attempt counts and retry / discard
 *    for recoverable items;
 *  - failed media retries.
 */
@Composable
fun SyncScreen(
    onOpenLead: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalUiGraph.current
    // The scope is tied to this composition, so any resolve, retry or discard coroutine still
    // running is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than delegated with `by`, so the whole State is passed into
    // the item composables, which read its value themselves.
    val syncState = graph.sync.state.collectAsStateWithLifecycle()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. Until the
    // first emission the list is empty, so the outbox briefly shows its empty placeholder rather
    // than nothing.
    val outbox by rememberFlow { graph.sync.observeOutbox() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val conflicts by rememberFlow { graph.sync.observeConflicts() }.collectAsStateWithLifecycle(initialValue = emptyList())
    val failedMedia by rememberFlow { graph.sync.observeFailedMedia() }.collectAsStateWithLifecycle(initialValue = emptyList())
    // Kept as State and read at the banner check below, so the list content re-evaluates when
    // showBanner flips.
    val updates = graph.updates.state.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(
            start = Spacing.gutter,
            end = Spacing.gutter,
            top = Spacing.medium,
            bottom = Spacing.bottomBarInset,
        ),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
    ) {
        // Item order is fixed here, so conflicts always appear above the outbox and failed media
        // comes last.
        item { SyncSummaryItem(scope, graph, syncState) }
        if (updates.value.showBanner) {
            item { SyncUpdateItem(graph, updates) }
        }
        item { LastSyncItem(syncState) }

        // The whole conflicts section, header included, is skipped when there are no conflicts,
        // unlike the outbox, which always renders its header.
        if (conflicts.isNotEmpty()) {
            item { ConflictsHeader() }
            // Keys must be unique within the LazyColumn, because Compose throws on a duplicate
            // key. Keep-server calls resolveConflict with false directly, while keep-mine and
            // open-lead go through the separate action helpers.
            items(conflicts, key = { it.conflictId }) { conflict ->
                ConflictCard(
                    conflict = conflict,
                    onOpenLead = OpenLeadAction(conflict, onOpenLead),
                    onKeepMine = ResolveConflictAction(scope, graph, conflict),
                    onKeepServer = { scope.launch { graph.sync.resolveConflict(conflict.conflictId, false) } },
                )
            }
        }

        item { OutboxHeader() }
        // An empty outbox gets an explicit placeholder item, so the section never collapses to a
        // bare header.
        if (outbox.isEmpty()) {
            item { EmptyOutbox() }
        } else {
            // When recordKey is null the open-lead callback does nothing, though OutboxCard also
            // hides that button in that case.
            items(outbox, key = { it.mutationId }) { item ->
                OutboxCard(
                    row = item,
                    onRetry = { scope.launch { graph.sync.retry(item.mutationId) } },
                    onDiscard = { scope.launch { graph.sync.discard(item.mutationId) } },
                    onOpenLead = { item.recordKey?.let(onOpenLead) },
                )
            }
        }

        if (failedMedia.isNotEmpty()) {
            item { FailedMediaHeader() }
            // Failed media rows are keyed by media.key, the same value passed to retryMedia.
            items(failedMedia, key = { it.key }) { media ->
                FailedMediaCard(media = media, onRetry = { scope.launch { graph.sync.retryMedia(media.key) } })
            }
        }
    }
}

// ---------------------------------------------------------------- cards

@Composable
internal fun OutboxCard(
    row: OutboxRow,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    onOpenLead: () -> Unit,
) {
    SectionCard(
        contentPadding = Spacing.medium,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(row.recordLabel, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    "${Fmt.humanise(row.action.wire)} · ${Fmt.humanise(row.table)} · queued ${
                        Fmt.relative(row.queuedAtMillis)
                    }",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null or blank error is treated the same and produces no red line at all.
                if (!row.lastError.isNullOrBlank()) {
                    Text(
                        row.lastError,
                        style = MaterialTheme.typography.labelSmall,
                        color = BrandColors.red,
                    )
                }
                // The attempt line is hidden until at least one attempt has been made. For
                // example, with 2 attempts and a next time set it reads "2 attempt(s), next …".
                // With no next time, orEmpty drops the suffix and it reads just "2 attempt(s)".
                if (row.attempts > 0) {
                    val nextHint = row.nextAttemptAtMillis?.let { ", next ${Fmt.relative(it)}" }.orEmpty()
                    Text(
                        "${row.attempts} attempt(s)$nextHint",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The enum name, such as IN_FLIGHT, is lowercased to in_flight before Fmt.humanise
            // formats it for the pill.
            Pill(
                text = Fmt.humanise(row.status.name.lowercase()),
                color = statusColor(row.status),
                filled = false,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.Top) {
            // Only recoverable items can be retried or discarded.
            if (row.status == MutationStatus.REJECTED || row.status == MutationStatus.RETRYING) {
                // PENDING, IN_FLIGHT, APPLIED and CONFLICT rows therefore show neither button, and
                // only the open-lead action may remain.
                TextButton(onClick = onRetry) { OutboxRetryLabel() }
                TextButton(onClick = onDiscard) { OutboxDiscardLabel() }
            }
            if (row.recordKey != null) {
                TextButton(onClick = onOpenLead) { OpenLeadLabel() }
            }
        }
    }
}

/**
 * The when has no else branch, so adding a MutationStatus constant will not compile until it gets
 * a colour here. CONFLICT and REJECTED share red, and PENDING and RETRYING share amber.
 */
private fun statusColor(status: MutationStatus): Color = when (status) {
    MutationStatus.PENDING -> BrandColors.amber
    MutationStatus.IN_FLIGHT -> BrandColors.cyan
    MutationStatus.APPLIED -> BrandColors.green
    MutationStatus.CONFLICT -> BrandColors.red
    MutationStatus.REJECTED -> BrandColors.red
    MutationStatus.RETRYING -> BrandColors.amber
}

@Composable
internal fun ConflictCard(
    conflict: ConflictRow,
    onOpenLead: () -> Unit,
    onKeepMine: () -> Unit,
    onKeepServer: () -> Unit,
) {
    // A null conflict kind falls back to the literal "conflict" before humanising, so the subtitle
    // always has three parts.
    SectionCard(
        contentPadding = Spacing.medium,
        title = conflict.recordLabel,
        subtitle = "${Fmt.humanise(conflict.table)} · ${
            Fmt.humanise(conflict.kind ?: "conflict")
        } · ${Fmt.relative(conflict.detectedAtMillis)}",
    ) {
        // Field comparison — three columns: field, on-device, on-server.
        Row(modifier = Modifier.fillMaxWidth().padding(top = Spacing.small)) {
            // Each header cell has weight 1f, like the value cells below, so the three columns
            // share the width equally and stay aligned.
            Text(
                "Field",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            Text(
                "On this phone",
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.amber,
                modifier = Modifier.weight(1f),
            )
            Text(
                "On the server",
                style = MaterialTheme.typography.labelSmall,
                color = BrandColors.teal,
                modifier = Modifier.weight(1f),
            )
        }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        conflict.fields.forEach { field ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(Fmt.humanise(field.field), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                // A missing value on either side shows as an em dash rather than an empty cell.
                Text(field.clientValue ?: "—", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                Text(field.serverValue ?: "—", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            }
        }
        Spacer(modifier = Modifier.height(Spacing.small))
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small), verticalAlignment = Alignment.Top) {
            // Both buttons take equal width and at least the touch-target height. Keep-server is
            // outlined while keep-mine is the filled primary button.
            OutlinedButton(
                onClick = onKeepServer,
                modifier = Modifier.weight(1f).heightIn(min = Spacing.touchTarget),
            ) { ConflictKeepServerLabel() }
            Button(
                onClick = onKeepMine,
                modifier = Modifier.weight(1f).heightIn(min = Spacing.touchTarget),
            ) { ConflictKeepMineLabel() }
        }
        // Open-lead is always offered for a conflict, unlike the outbox card, which shows it only
        // when recordKey is present.
        TextButton(onClick = onOpenLead) { ConflictOpenLeadLabel() }
    }
}

@Composable
internal fun FailedMediaCard(media: MediaRow, onRetry: () -> Unit) {
    SectionCard(contentPadding = Spacing.medium) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so screen readers skip it, and the text beside
            // it carries the meaning.
            Icon(Icons.Filled.Image, contentDescription = null, tint = BrandColors.red)
            Spacer(modifier = Modifier.width(Spacing.medium))
            Column(modifier = Modifier.weight(1f)) {
                // If the lead name is missing, the humanised media kind is used as the title
                // instead.
                Text(media.leadName ?: Fmt.humanise(media.kind), style = MaterialTheme.typography.titleSmall)
                // A null error falls back to "Upload failed", so the line always reads as "size ·
                // reason".
                Text(
                    "${Fmt.bytes(media.sizeBytes)} · ${media.lastError ?: "Upload failed"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Unlike the outbox card, the attempt count is shown even when it is zero.
                Text(
                    "${media.attempts} attempt(s)",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Retry is offered unconditionally for every failed media row, with no status check.
            TextButton(onClick = onRetry) { MediaRetryLabel() }
        }
    }
}
