/*
 * Maps a SyncState to the icon, colour, headline, detail text and spin flag that every sync widget
 * here displays, and renders that choice in three places. syncVisuals decides the status once, and
 * both SyncStatusAction and SyncSummaryCard call it on every recomposition. Each of the two then
 * runs its own infinite rotation and applies it only when the visuals say to spin. OfflineBanner
 * is separate: it reads no SyncState and shows only when the caller passes visible.
 */
package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.model.SyncPhase
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Picks the first matching case in a fixed priority order, so reordering the branches changes what
 * users see. A sign-in prompt wins only while no sync is busy. A failure outranks being offline,
 * and being offline outranks being busy. For example, a busy but offline state shows "Offline" and
 * does not spin, and a failed state shows the failure even when changes are pending.
 */
@Composable
fun syncVisuals(state: SyncState): SyncVisuals {
    // The most recent successful sync is preferred, and lastSyncAt is the fallback; with neither
    // set, the detail reads "Never synced".
    val last = state.lastSuccessAt ?: state.lastSyncAt
    val lastText = if (last == null) "Never synced" else "Synced ${Fmt.relative(last)}"
    return when {
        state.signInRequired && !state.isBusy -> SyncVisuals(Icons.Filled.Lock, BrandColors.red, "Sign in again to sync", "Nothing on this phone has been lost", false)
        // A null lastError falls back to a reassurance message, so the detail line is never empty.
        state.phase == SyncPhase.FAILED -> SyncVisuals(Icons.Filled.ErrorOutline, BrandColors.red, "Sync failed", state.lastError ?: "Will retry automatically", false)
        state.isOffline -> SyncVisuals(Icons.Filled.CloudOff, BrandColors.amber, "Offline", "Changes are saved on this device", false)
        // Only this branch sets spinning to true, so the rotation in both widgets runs visibly
        // only while busy.
        state.isBusy -> {
            val phaseText = when (state.phase) {
                SyncPhase.PULLING -> "Pulling changes…"
                SyncPhase.MERGING -> "Merging…"
                SyncPhase.PUSHING -> "Sending your changes…"
                SyncPhase.UPLOADING_MEDIA -> "Uploading photos…"
                else -> "Syncing…"
            }
            SyncVisuals(Icons.Filled.Sync, BrandColors.cyan, phaseText, lastText, true)
        }
        // Runs only when none of the branches above matched.
        state.hasUnreadableRecords -> SyncVisuals(
            icon = Icons.Filled.ErrorOutline,
            color = BrandColors.amber,
            headline = state.unreadableMessage ?: "Some records could not be read",
            detail = buildString {
                if (state.unreadableTables.isNotEmpty()) {
                    // Each table name is cut at its first colon before it is humanised, and a name
                    // with no colon is passed whole. For example, "leads:3" becomes
                    // humanise("leads"). The list is followed by a separator so that lastText
                    // still ends the line.
                    append(state.unreadableTables.joinToString(", ") { Fmt.humanise(it.substringBefore(':')) })
                    append(" · ")
                }
                append(lastText)
            },
            spinning = false,
        )
        // Chooses the singular or plural form: 1 gives "1 change could not be sent" and 3 gives "3
        // changes could not be sent".
        state.failedMutations > 0 -> SyncVisuals(Icons.Filled.ErrorOutline, BrandColors.red, "${state.failedMutations} ${if (state.failedMutations == 1) "change" else "changes"} could not be sent", "Open Sync to retry or discard · $lastText", false)
        // The headline count adds queued mutations and media together, so 2 changes and 3 photos
        // give "5 waiting to sync".
        state.hasPendingWork -> SyncVisuals(Icons.Filled.CloudQueue, BrandColors.amber, "${state.pendingMutations + state.pendingMedia} waiting to sync", lastText, false)
        else -> SyncVisuals(Icons.Filled.CloudDone, BrandColors.green, "Up to date", lastText, false)
    }
}

/** Compact sync status icon with a pending-count badge; tapping it runs [onClick]. */
@Composable
fun SyncStatusAction(state: SyncState, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val visuals = syncVisuals(state)
    // The transition is created and keeps running even when the icon is still. Only the rotate
    // modifier below depends on spinning.
    val transition = rememberInfiniteTransition(label = "sync")
    // Animates linearly from 0 to 360 degrees in 1100 ms and then restarts at 0. Because 360° and
    // 0° look the same, the spin appears continuous.
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "spin",
    )
    // Uses the same sum as the pending headline in syncVisuals, so the badge and the text agree.
    val pending = state.pendingMutations + state.pendingMedia
    Box(
        modifier = modifier
            .size(Spacing.touchTarget)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "${visuals.headline}. ${visuals.detail}. Tap to sync now." },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = visuals.icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp).then(if (visuals.spinning) Modifier.rotate(rotation) else Modifier),
            tint = visuals.color,
        )
        // The badge is hidden while the icon spins, so no count appears during a busy sync.
        if (pending > 0 && !visuals.spinning) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 6.dp)
                    .clip(CircleShape)
                    .background(BrandColors.amber)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            ) {
                // The count text comes from Fmt.compactCount, so the badge shows that formatted
                // value rather than the raw number.
                Text(Fmt.compactCount(pending), color = BrandColors.navy, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Card summarising the sync state, with a sync or sign-in action and counts of outstanding work. */
@Composable
fun SyncSummaryCard(
    state: SyncState,
    onSyncNow: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenDetails: (() -> Unit)? = null,
    onSignIn: (() -> Unit)? = null,
) {
    val visuals = syncVisuals(state)
    // Uses its own transition and label, separate from the action icon's, with the same 1100 ms
    // linear spin.
    val transition = rememberInfiniteTransition(label = "sync-card")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "spin-card",
    )
    SectionCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(visuals.color.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = visuals.icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp).then(if (visuals.spinning) Modifier.rotate(rotation) else Modifier),
                    tint = visuals.color,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = Spacing.medium),
            ) {
                Text(visuals.headline, style = MaterialTheme.typography.titleSmall)
                Text(
                    visuals.detail,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Mirrors the sign-in branch of syncVisuals and also needs a handler. If sign-in is
            // required but onSignIn is null, the card falls back to the Sync now button.
            if (state.signInRequired && onSignIn != null && !state.isBusy) {
                Button(
                    onClick = onSignIn,
                ) { Text("Sign in with your work email", fontWeight = FontWeight.Bold) }
            } else {
                // Stays disabled while busy, so repeated taps cannot start overlapping syncs from
                // this card.
                FilledTonalButton(
                    onClick = onSyncNow,
                    enabled = !state.isBusy,
                ) { Text(if (state.isBusy) "Syncing" else "Sync now") }
            }
        }
        // The row of counts appears when any kind of outstanding work exists. It includes
        // conflicts, which syncVisuals never considers, so the headline can say "Up to date" while
        // a conflicts pill shows.
        if (state.hasPendingWork || state.conflicts > 0 || state.hasUnreadableRecords || state.failedMutations > 0) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = Spacing.medium),
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pill appears only for its own non-zero count, so the row can show just the
                // Details link when no count qualifies.
                if (state.pendingMutations > 0) Pill("${state.pendingMutations} changes", BrandColors.amber, Modifier, false)
                if (state.pendingMedia > 0) Pill("${state.pendingMedia} photos", BrandColors.cyan, Modifier, false)
                if (state.conflicts > 0) Pill("${state.conflicts} conflicts", BrandColors.red, Modifier, false)
                if (state.hasUnreadableRecords) Pill("${state.unreadableRecords} unreadable", BrandColors.red, Modifier, false)
                if (state.failedMutations > 0) Pill("${state.failedMutations} failed", BrandColors.red, Modifier, false)
                if (onOpenDetails != null) {
                    // The weighted empty box takes the leftover width and pushes Details to the
                    // row's end. Details is reachable only when the row itself is shown.
                    Box(modifier = Modifier.weight(1f))
                    Text(
                        "Details",
                        modifier = Modifier.clickable(onClick = onOpenDetails),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

/** Slim offline banner; renders nothing unless [visible] is true. */
@Composable
fun OfflineBanner(visible: Boolean, modifier: Modifier = Modifier) {
    // The early return emits no layout at all, so nothing is reserved for the banner while it is
    // hidden.
    if (!visible) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(BrandColors.amber.copy(alpha = 0.18f))
            .padding(horizontal = Spacing.gutter, vertical = Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // The icon is decorative, and the text beside it carries the message for accessibility
        // services.
        Icon(Icons.Filled.CloudOff, contentDescription = null, modifier = Modifier.size(16.dp), tint = BrandColors.amber)
        Text(
            "Offline — everything you capture is saved on this device and synced later.",
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
