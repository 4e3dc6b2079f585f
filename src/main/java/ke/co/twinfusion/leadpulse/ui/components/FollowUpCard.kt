/*
 * Renders one follow-up task as a Material card. The row's due time, status and overdue flag pick
 * a single accent colour, which both the left rail and the due pill use so they always match. Taps
 * on the card body go to onOpenLead, while the trailing buttons on unfinished rows send their own
 * callbacks. The second button is either call or reschedule, never both: call needs a non-null
 * onCall and a non-blank lead phone, and anything else falls back to reschedule. Done rows drop
 * the buttons, strike through the title and show their completion time and any outcome.
 */
package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.theme.FollowUpColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * One task row.
 *
 * Layout: a 4dp coloured accent rail on the left edge, then content. The whole
 * card is tappable (opens the lead) except the right-hand action buttons, which
 * swallow their own clicks. Minimum 76dp tall.
 */
@Composable
fun FollowUpCard(
    followUp: FollowUpRow,
    onOpenLead: () -> Unit,
    onComplete: () -> Unit,
    onReschedule: () -> Unit,
    modifier: Modifier = Modifier,
    /** Optional: tap the phone icon to call the lead right away. */
    onCall: (() -> Unit)? = null,
) {
    // A row counts as due today when its due time and the current time fall on the same epoch day;
    // for example, due at 09:00 and viewed at 17:00 the same day gives true. A null due time
    // short-circuits to false through the elvis.
    val isToday = followUp.dueAtMillis?.let {
        Fmt.epochDay(it) == Fmt.epochDay(System.currentTimeMillis())
    } ?: false
    // Computed once per recomposition and reused for the rail and the pill, so a status change
    // recolours both together.
    val accent = FollowUpColors.forStatus(followUp.status, followUp.isOverdue, isToday)

    Card(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)      // > Spacing.touchTarget
            .clickable(onClick = onOpenLead),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        // IntrinsicSize.Min gives the Row a definite height taken from its children, which lets
        // the rail's fillMaxHeight stretch to exactly the content height.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.height(IntrinsicSize.Min)) {
            // Left accent rail — colour-coded by status. The *pop* of colour.
            Box(Modifier.width(4.dp).fillMaxHeight().background(accent))

            // The weight makes this column take all width left after the rail and the action
            // column, so long text wraps or ellipsises instead of pushing the buttons off the
            // card.
            Column(modifier = Modifier.weight(1f).padding(Spacing.medium)) {
                // Title row + pending-sync badge
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight keeps the badge pinned at the trailing end; without it a long
                    // title would take the full width and squeeze the badge out.
                    Text(
                        text = followUp.title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        textDecoration = if (followUp.isDone) TextDecoration.LineThrough else null,
                        modifier = Modifier.weight(1f),
                    )
                    // The spacer sits inside the check so rows without a badge get no trailing gap
                    // after the title.
                    if (followUp.pendingSync) {
                        Spacer(Modifier.width(Spacing.small))
                        PendingSyncBadge(compact = true)
                    }
                }

                // Lead name, when known
                if (!followUp.leadName.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Person, null,
                            Modifier.size(12.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(Spacing.tiny))
                        Text(
                            followUp.leadName,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // This gap separates the title and lead block from the metadata row whether or not
                // the lead-name row was drawn.
                Spacer(Modifier.height(6.dp))

                // Bottom row — due date + type + priority
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Done rows show the completion time made relative by Fmt.relative. Open rows
                    // show Fmt.dueLabel of the due time, which may be null. The pill is outlined
                    // in the accent colour.
                    Pill(
                        if (followUp.isDone) "Done ${Fmt.relative(followUp.completedAtMillis)}"
                        else Fmt.dueLabel(followUp.dueAtMillis),
                        color = accent,
                        filled = false,
                    )
                    // The type label is skipped for null or blank values, and spacedBy then closes
                    // the gap between the pill and the priority chip.
                    if (!followUp.type.isNullOrBlank()) {
                        Text(
                            Fmt.humanise(followUp.type), style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    PriorityChip(followUp.priority)
                }
                // An outcome is shown only for done rows that actually have one, so open tasks
                // never display a stale value.
                if (followUp.isDone && !followUp.outcome.isNullOrBlank()) {
                    Text(
                        "Outcome: ${Fmt.humanise(followUp.outcome)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Action cluster (hidden on done rows)
            if (!followUp.isDone) {
                // The buttons stack vertically and are centred in the row height that
                // IntrinsicSize.Min fixed.
                Column(
                    verticalArrangement = Arrangement.Center,
                    modifier = Modifier.padding(end = Spacing.small),
                ) {
                    // Each button is sized to Spacing.touchTarget, which keeps the tap area at the
                    // minimum the card height is built around.
                    IconButton(
                        onClick = onComplete,
                        modifier = Modifier.size(Spacing.touchTarget),
                    ) {
                        Icon(Icons.Filled.CheckCircle, "Mark complete",
                            tint = MaterialTheme.colorScheme.primary)
                    }
                    // One-tap call when the lead has a phone number; otherwise reschedule.
                    if (onCall != null && !followUp.leadPhone.isNullOrBlank()) {
                        // onCall is a read-only parameter, so the null check above lets it be
                        // passed here directly as a non-null lambda.
                        IconButton(
                            onClick = onCall,
                            modifier = Modifier.size(Spacing.touchTarget),
                        ) {
                            Icon(Icons.Filled.Call, "Call ${followUp.leadName}",
                                tint = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        // Reaching this branch means either no call handler was supplied or the
                        // lead has no usable phone number, so reschedule takes the second slot
                        // instead.
                        IconButton(
                            onClick = onReschedule,
                            modifier = Modifier.size(Spacing.touchTarget),
                        ) {
                            Icon(Icons.Filled.Schedule, "Reschedule",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
