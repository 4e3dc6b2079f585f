/*
 * Lazy list item that lays out two equally weighted stat cards in a row. Each card reads the
 * summary state during composition and fires its own navigation callback when clicked.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.components.StatCard
import ke.co.twinfusion.leadpulse.ui.state.HomeSummary
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/** Two stat cards side by side: own leads and follow-ups due today. */
internal class HomeScreenSummaryRow(
    private val onOpenLeads: () -> Unit,
    private val onOpenFollowUps: () -> Unit,
    private val summary: State<HomeSummary>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Spacing.medium separates the two cards, and top alignment keeps their tops level when
        // their heights differ.
        Row(modifier=Modifier, horizontalArrangement=Arrangement.spacedBy(Spacing.medium), verticalAlignment=Alignment.Top) {
            // Modifier.weight(1.0f) comes from the Row scope and gives each card half of the width
            // left after spacing. The subtitle reports newThisWeek, so 3 becomes "3 new this
            // week".
            StatCard(value=summary.value.myLeads.toString(), title="My leads", icon=Icons.Filled.PeopleAlt, color=BrandColors.teal, modifier=Modifier.weight(1.0f), onClick=onOpenLeads, subtitle=summary.value.newThisWeek.toString() + " new this week")
            // The overdue count appears only when it is positive: 2 gives "2 overdue", while 0 or
            // a negative count gives "on track".
            StatCard(value=summary.value.dueToday.toString(), title="Due today", icon=Icons.Filled.EventAvailable, color=BrandColors.amber, modifier=Modifier.weight(1.0f), onClick=onOpenFollowUps, subtitle=if (summary.value.overdue > 0) summary.value.overdue.toString() + " overdue" else "on track")
        }
    }
}
