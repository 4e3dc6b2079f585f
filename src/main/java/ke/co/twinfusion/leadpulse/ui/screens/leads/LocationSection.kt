/*
 * Renders a lead's captured location as a column: a tappable map thumbnail, coordinate and
 * capture-time rows, and a "Navigate there" action. Everything hinges on lead.geo. When it is
 * null, only an explanatory line appears and the method returns early. The two callbacks stay
 * separate: onOpenMap fires from the thumbnail and onNavigate from the bottom row.
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.InfoRow
import ke.co.twinfusion.leadpulse.ui.state.LeadRow
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

internal class LocationSection(
    private val lead: LeadRow,
    private val onOpenMap: () -> Unit,
    private val onNavigate: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        val geo = lead.geo
        // The early return means a lead without a fix shows no thumbnail, rows or navigate action.
        if (geo == null) {
            Text(
                "No GPS was recorded for this lead.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return
        }
        // The label prefers the recorded address text and falls back to formatted coordinates when
        // it is null.
        MapThumbnail(
            label = geo.addressText ?: Fmt.coordinates(geo),
            icon = { GpsBadgeContent(lead).Content() },
            onClick = onOpenMap,
        )
        Spacer(Modifier.height(Spacing.small))
        InfoRow("Coordinates", Fmt.coordinates(geo))
        // The capture time shown is the lead's creation time, not a timestamp taken from the fix
        // itself.
        InfoRow("Captured", Fmt.smartDateTime(lead.createdAtMillis))
        // Modifier order matters here. The height floor keeps the row at least touch-target tall,
        // and clipping before clickable bounds the ripple to the small shape. Padding after
        // clickable keeps the padded margin inside the tappable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Spacing.touchTarget)
                .clip(MaterialTheme.shapes.small)
                .clickable(onClick = onNavigate)
                .padding(Spacing.small),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the adjacent text already labels the
            // action.
            Icon(
                Icons.Filled.Navigation,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(Spacing.small))
            Text(
                "Navigate there",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
