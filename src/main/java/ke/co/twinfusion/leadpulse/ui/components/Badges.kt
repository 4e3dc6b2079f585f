/*
 * Draws the small labelled pills and dots that mark leads with stage, priority, tag, GPS accuracy,
 * sync state and conflict, plus a circular initials avatar. Most of these badges funnel into Pill,
 * which owns the shape, padding and text style. Callers only choose a colour, filled or outlined,
 * and an optional leading slot, usually a 12 dp icon tinted to match. Filled pills take their text
 * colour from onColorFor, while outlined ones reuse the badge colour. Several badges return early
 * and emit nothing, so a row of badges may hold fewer children than calls.
 */
package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.GpsColors
import ke.co.twinfusion.leadpulse.ui.theme.PriorityColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing
import ke.co.twinfusion.leadpulse.ui.theme.StatusColors
import ke.co.twinfusion.leadpulse.ui.theme.stageColor

/**
 * Collection of small, semantic-toned chips/badges used throughout the app —
 * stage, priority, tags, GPS quality, pending sync, etc.
 *
 * On a *solid* fill the text colour is picked explicitly from the fill's luminance:
 * navy on light backgrounds, white otherwise.
 */
private fun onColorFor(background: Color): Color =
    if (background.luminance() > 0.55f) BrandColors.navy else Color.White

/**
 * Base shape every other badge here is built on: a rounded pill that is either filled
 * solid with [color] or drawn as a tinted outline.
 */
@Composable
fun Pill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
    content: (@Composable () -> Unit)? = null,
) {
    // A 50 percent corner radius makes each end a full semicircle whatever the pill's height, and
    // one shape serves both the clip and the border so they line up.
    val shape = RoundedCornerShape(50)
    // Outlined pills get a 12 percent alpha tint and a 1 dp border at 50 percent alpha; the border
    // is given the shape itself because it draws its own outline rather than following the clip.
    val backgroundModifier = when {
        filled -> Modifier.background(color)
        else -> Modifier
            .background(color.copy(alpha = 0.12f))
            .border(BorderStroke(1.dp, color.copy(alpha = 0.5f)), shape)
    }
    // Order matters here: clip precedes the background so the fill is cut to the pill, and padding
    // comes last so it sits inside the fill rather than around it.
    Row(
        modifier = modifier
            .clip(shape)
            .then(backgroundModifier)
            .padding(horizontal = Spacing.small, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.tiny),
    ) {
        // The slot is emitted before the text, so any icon leads the label, with the gap coming
        // from spacedBy(Spacing.tiny).
        content?.invoke()
        // An outlined pill's background is only a faint tint of the colour, so the raw colour is
        // readable as text; maxLines = 1 stops a long label from growing the pill vertically.
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            color = if (filled) onColorFor(color) else color,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Display a stage/status chip. Prefers the real pipeline stage when one is given;
 * otherwise falls back to the lead's raw `status` string so a lead always shows
 * *something* useful rather than a blank pill.
 */
@Composable
fun StageBadge(
    stageName: String?,
    stageColorHex: String?,
    stageCategory: String?,
    modifier: Modifier = Modifier,
    status: String? = null,
) {
    // A non-null stageName wins even when blank; only without one is the humanised status used,
    // and "No stage" replaces a blank result.
    val label = stageName ?: Fmt.humanise(status).ifBlank { "No stage" }
    // Status colours apply only when stageName is null and status is non-null; with both null the
    // colour still comes from stageColor using whatever category and hex were passed.
    val color = if (stageName == null && status != null) {
        StatusColors.forStatus(status)
    } else {
        stageColor(stageCategory, stageColorHex)
    }
    Pill(
        text = label,
        color = color,
        modifier = modifier,
    )
}

/** Renders nothing for the default/unset `normal` priority. */
@Composable
fun PriorityChip(priority: String?, modifier: Modifier = Modifier) {
    // The "normal" test is exact and case-sensitive, so any other spelling still renders a chip.
    if (priority.isNullOrBlank() || priority == "normal") return
    val color = PriorityColors.forPriority(priority)
    Pill(
        text = Fmt.humanise(priority),
        color = color,
        filled = false,
        modifier = modifier,
        content = {
            if (priority == "urgent") {
                // Only exactly "urgent" adds the icon; other priorities pass a slot that draws
                // nothing.
                Icon(
                    Icons.Filled.PriorityHigh,
                    contentDescription = null,
                    tint = color,
                    modifier = Modifier.size(12.dp),
                )
            }
        },
    )
}

/**
 * Shows the tag text as given, not humanised, in a teal outline.
 */
@Composable
fun TagChip(tag: String, modifier: Modifier = Modifier) {
    Pill(
        text = tag,
        color = BrandColors.teal,
        filled = false,
        modifier = modifier,
    )
}

@Composable
fun GpsBadge(geo: GeoPoint?, modifier: Modifier = Modifier, showSource: Boolean = false) {
    // A null geo still renders a badge: it is passed to GpsColors and Fmt.accuracy and later
    // selects the LocationOff icon.
    val color = GpsColors.forAccuracyMeters(geo?.accuracy)
    val label = buildString {
        append(Fmt.accuracy(geo))
        // The source is appended only when requested and a point exists, giving the accuracy text,
        // " · ", then geo.source.
        if (showSource && geo != null) append(" · ${geo.source}")
    }
    // The description is set on the outer modifier for the whole pill, while the icon's own
    // description stays null.
    val description = "GPS accuracy $label"
    Pill(
        text = label,
        color = color,
        filled = false,
        modifier = modifier.semantics { contentDescription = description },
        content = {
            Icon(
                if (geo == null) Icons.Filled.LocationOff else Icons.Filled.LocationOn,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(12.dp),
            )
        },
    )
}

@Composable
fun PendingSyncBadge(modifier: Modifier = Modifier, compact: Boolean = false) {
    // Compact mode is an 8 dp amber dot with no text, so this description is its only accessible
    // meaning.
    if (compact) {
        val description = "Waiting to sync"
        Box(
            modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(BrandColors.amber)
                .semantics { contentDescription = description },
        )
    } else {
        // Full mode uses the same amber as the dot, as an outlined pill with a sync icon.
        Pill(
            text = "Not synced",
            color = BrandColors.amber,
            filled = false,
            modifier = modifier,
            content = {
                Icon(
                    Icons.Filled.Sync,
                    contentDescription = null,
                    tint = BrandColors.amber,
                    modifier = Modifier.size(12.dp),
                )
            },
        )
    }
}

@Composable
fun ConflictBadge(modifier: Modifier = Modifier) {
    // The fixed "Conflict" text carries the meaning, so the warning icon has no description of its
    // own.
    Pill(
        text = "Conflict",
        color = BrandColors.red,
        filled = false,
        modifier = modifier,
        content = {
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = BrandColors.red,
                modifier = Modifier.size(12.dp),
            )
        },
    )
}

/** Compact numeric badge ("12", "1.2k"); renders nothing for zero or negative counts. */
@Composable
fun CountPill(count: Int, color: Color, modifier: Modifier = Modifier) {
    // Positive counts are shortened by Fmt.compactCount and shown on a solid pill, so their text
    // colour follows the fill's luminance.
    if (count <= 0) return
    Pill(
        text = Fmt.compactCount(count),
        color = color,
        modifier = modifier,
    )
}

/**
 * Small circular avatar showing [Fmt.initials] on a solid background.
 */
@Composable
fun InitialsAvatar(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp,
    color: Color = BrandColors.navy700,
) {
    // size sets width and height alike before the circle clip; the initials are always white,
    // unlike Pill's luminance-based choice.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = Fmt.initials(name),
            style = MaterialTheme.typography.labelLarge,
            color = Color.White,
        )
    }
}
