/*
 * Renders a row of two stat cards from one HomeSummary state. The first shows how many were
 * captured this week, with the week's activity count below it. The second shows the open pipeline
 * value formatted with the summary's currency, with this month's wins below it. It is a
 * LazyItemScope extension, so it is called from inside a lazy list item.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.StatCard
import ke.co.twinfusion.leadpulse.ui.state.HomeSummary
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

@Composable
internal fun LazyItemScope.HomeStatCards(summary: State<HomeSummary>) {
    // Both cards use weight(1f), so they split the row width evenly. Top alignment lines them up
    // at their top edges when their heights differ.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.Top
    ) {
        StatCard(
            value = summary.value.capturedThisWeek.toString(),
            title = "Captured this week",
            icon = Icons.Filled.AddLocationAlt,
            color = BrandColors.cyan,
            modifier = Modifier.weight(1f),
            subtitle = "${summary.value.activitiesThisWeek} activities"
        )
        // The amount and the currency are read from the same summary, so the value is formatted in
        // the summary's own currency.
        StatCard(
            value = Fmt.money(summary.value.pipelineValue, summary.value.currency),
            title = "Open pipeline",
            icon = Icons.Filled.CheckCircle,
            color = BrandColors.green,
            modifier = Modifier.weight(1f),
            subtitle = "${summary.value.wonThisMonth} won this month"
        )
    }
}
