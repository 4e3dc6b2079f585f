/*
 * Shows overdue follow-ups in a section card. The subtitle counts every overdue row, but only the
 * first three appear as cards. The complete and reschedule actions do not change anything
 * themselves. They store the tapped row in the caller-owned completing or rescheduling state, and
 * the caller acts on that.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.components.FollowUpCard
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

@Composable
internal fun LazyItemScope.OverdueFollowUpsSection(
    onOpenFollowUps: () -> Unit,
    overdue: State<List<FollowUpRow>>,
    onOpenLead: (String) -> Unit,
    completing: MutableState<FollowUpRow?>,
    rescheduling: MutableState<FollowUpRow?>
) {
    // This is a delegated read, so the section recomposes whenever the overdue list changes.
    val rows by overdue
    SectionCard(
        title = "Overdue",
        subtitle = "${rows.size} follow-up(s) past due",
        actionLabel = "All",
        onAction = onOpenFollowUps,
        contentSpacing = Spacing.small
    ) {
        // Only a preview of the first three; the "All" action opens the full list.
        rows.take(3).forEach { row ->
            FollowUpCard(
                followUp = row,
                onOpenLead = remember(row, onOpenLead) {
                    {
                        // A row without a leadKey opens nothing. The trailing Unit makes the
                        // lambda return Unit whatever let returns.
                        row.leadKey?.let(onOpenLead)
                        Unit
                    }
                },
                onComplete = remember(row) { { completing.value = row } },
                onReschedule = remember(row) { { rescheduling.value = row } },
                modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp)
            )
        }
    }
}
