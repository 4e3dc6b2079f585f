package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.components.FollowUpCard
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/** A home-screen queue of follow-ups: the first three as cards, the count, and "All" for the rest. */
@Composable
internal fun FollowUpSection(
    title: String,
    rows: List<FollowUpRow>,
    onOpenFollowUps: () -> Unit,
    onOpenLead: (String) -> Unit,
    onComplete: (FollowUpRow) -> Unit,
    onReschedule: (FollowUpRow) -> Unit,
) {
    // An empty list gives "0 follow-up(s)" and no cards.
    SectionCard(
        title = title,
        subtitle = "${rows.size} follow-up(s)",
        actionLabel = "All",
        onAction = onOpenFollowUps,
        contentSpacing = Spacing.small,
    ) {
        rows.take(3).forEach { row ->
            FollowUpCard(
                followUp = row,
                onOpenLead = { row.leadKey?.let(onOpenLead) },
                onComplete = { onComplete(row) },
                onReschedule = { onReschedule(row) },
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
    }
}
