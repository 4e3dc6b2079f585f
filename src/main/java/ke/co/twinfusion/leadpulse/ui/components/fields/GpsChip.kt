/*
 * Renders the Compose status chip for a form's GPS capture, plus a compact accuracy badge and a
 * manual-pin link. GpsChip picks one accent colour from the point and settings and passes it to
 * GpsDot. GpsDot also uses that colour to choose its icon, so it depends on GpsChip using red when
 * there is no point. The two text lines come from headline and detail, which are plain functions,
 * each with its own priority order. The buttons only call the caller's onRetry and onManualPin
 * callbacks, and the only state kept here is the pulse animation.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material.icons.outlined.GpsNotFixed
import androidx.compose.material.icons.outlined.GpsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.GpsSettings
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.GpsColors
import kotlin.math.roundToInt

/**
 * GPS capture chip.
 *
 * Headline, in priority order: missing permission, [searching] without a fix,
 * no fix, fix without accuracy, fix with accuracy ("Location ± N m").
 * The accent is red without a fix, amber when a required fix misses
 * [GpsSettings.minAccuracyM], otherwise coloured by accuracy.
 */
@Composable
fun GpsChip(
    point: GeoPoint?,
    settings: GpsSettings,
    searching: Boolean,
    hasPermission: Boolean,
    onRetry: () -> Unit,
    onManualPin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This is null when there is no point. Comparing it with == false below keeps that null out of
    // the amber branch.
    val accuracyOk = point?.meetsAccuracy(settings.minAccuracyM)
    val color = when {
        point == null -> BrandColors.red
        // Amber is used only when the form requires a fix, so an optional fix with poor accuracy
        // falls through to the accuracy colour. The else branch can read point.accuracy without a
        // null check because the first branch has already excluded a null point.
        settings.require && accuracyOk == false -> BrandColors.amber
        else -> GpsColors.forAccuracyMeters(point.accuracy)
    }

    // The background is the accent colour at 10% alpha, so the whole chip tints red, amber or the
    // accuracy colour.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = color.copy(alpha = 0.10f),
    ) {
        Row(
            // At least touch-target tall so the action buttons stay easy to hit.
            modifier = Modifier.fillMaxWidth().heightIn(min = minTouchTarget).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GpsDot(color = color, searching = searching)

            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = headline(point, searching, hasPermission),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = detail(point, settings, searching, hasPermission),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The Pin button appears only while there is no point and the settings allow a manual
            // pin. Once a point exists, only Refresh remains.
            if (point == null && settings.allowManualPin) {
                TextButton(onClick = onManualPin) { Text("Pin") }
            }
            // The button is disabled while searching so the caller cannot be asked to start a
            // second lookup mid-search.
            TextButton(onClick = onRetry, enabled = !searching) {
                Text(if (point == null) "Locate" else "Refresh")
            }
        }
    }
}

@Composable
private fun GpsDot(color: Color, searching: Boolean, modifier: Modifier = Modifier) {
    // Pulse the dot while acquiring a fix.
    val transition = rememberInfiniteTransition(label = "gps")
    // The transition is remembered on every composition. When searching is false its value is
    // ignored and the alpha stays 1. Alpha runs from 0.35 to 1 over 700 ms and then back, so one
    // full pulse takes 1400 ms.
    val pulse = transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "gpsAlpha",
    )
    Box(
        modifier = modifier
            .size(28.dp)
            .alpha(if (searching) pulse.value else 1f)
            .background(color.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = when {
                // Searching takes precedence over the colour, so a refresh shows the not-fixed
                // icon even while an older point is still shown.
                searching -> Icons.Outlined.GpsNotFixed
                // This check is true when GpsChip passed red for a null point.
                color == BrandColors.red -> Icons.Outlined.GpsOff
                else -> Icons.Outlined.GpsFixed
            },
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * The order matters: without permission, the permission message shows even if a point exists. With
 * accuracy 4.6 the last branch yields "Location ± 5 m".
 */
private fun headline(geo: GeoPoint?, searching: Boolean, hasPermission: Boolean) = when {
    !hasPermission -> "Location permission needed"
    searching && geo == null -> "Finding your location…"
    geo == null -> "No GPS fix"
    geo.accuracy == null -> "Location captured"
    else -> "Location ± ${geo.accuracy.roundToInt()} m"
}

private fun detail(geo: GeoPoint?, settings: GpsSettings, searching: Boolean, hasPermission: Boolean): String {
    if (!hasPermission) return "Tap Locate and allow location so this entry is geo-stamped."
    if (geo == null) {
        return when {
            searching -> "Hold still — a first fix outdoors usually takes a few seconds."
            settings.require -> "This form cannot be saved without a fix."
            else -> "The entry will be saved without coordinates."
        }
    }
    // This runs regardless of searching, so an existing point that fails a required accuracy keeps
    // showing the target. For example, with minAccuracyM 20.0 the text is "Needs 20 m or better
    // before this form can be saved."
    if (settings.require && settings.minAccuracyM != null && !geo.meetsAccuracy(settings.minAccuracyM)) {
        return "Needs ${settings.minAccuracyM.roundToInt()} m or better before this form can be saved."
    }
    // Any other source value, including null, is described as "from GPS".
    val source = when (geo.source) {
        "manual" -> "pinned manually"
        "network" -> "from the mobile network"
        else -> "from GPS"
    }
    // A blank address counts as none, so the text falls back to coordinates.
    val place = geo.addressText?.takeIf { it.isNotBlank() }
    return if (place != null) "$place · $source" else "${fmt(geo.lat)}, ${fmt(geo.lng)} · $source"
}

/**
 * This always prints five decimals, so -1.2921 becomes "-1.29210". It formats with the default
 * locale, so the decimal separator follows the device settings.
 */
private fun fmt(value: Double) = "%.5f".format(value)

/** Compact accuracy read-out — "± 12 m" with colour-coded strength. */
@Composable
fun GpsAccuracyBadge(accuracy: Double?, modifier: Modifier = Modifier) {
    // This uses the same accuracy-to-colour mapping as GpsChip, including for null, which is shown
    // as "no fix".
    val color = GpsColors.forAccuracyMeters(accuracy)
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = color.copy(alpha = 0.14f),
    ) {
        Text(
            text = if (accuracy == null) "no fix" else "± ${accuracy.roundToInt()} m",
            style = MaterialTheme.typography.labelSmall,
            color = color,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        )
    }
}

/** Clickable text offering to drop a pin manually. */
@Composable
fun ManualPinHint(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Because clickable comes before padding, the vertical padding is part of the tap area.
    Text(
        text = "Drop a pin manually",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.clickable(onClick = onClick).padding(vertical = 8.dp),
    )
}
