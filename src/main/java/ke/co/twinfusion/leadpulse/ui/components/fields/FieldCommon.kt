package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FieldOption
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

/** Minimum touch target height. */
internal val minTouchTarget = 56.dp

/** Height for large buttons. */
internal val largeButtonHeight = 64.dp

/**
 * Shared chrome for every capture field: a label with a red asterisk when required, the
 * control itself (passed as [content]), and footer text — help by default, or a red error line
 * when [FieldRenderState.error] is set.
 */
@Composable
internal fun FieldScaffold(
    field: FormField,
    state: FieldRenderState,
    modifier: Modifier = Modifier,
    /**
     * When `false`, the label row is omitted. The footer is rendered either way.
     */
    showChrome: Boolean = true,
    content: @Composable () -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        // The label row is only drawn when chrome is on and there is a label to show.
        if (showChrome && field.label.isNotBlank()) {
            FieldLabel(field.label, state.required)
        }
        content()
        // The footer is drawn even when showChrome is false, so errors stay visible without a
        // label.
        FieldFooter(field.help, state.error)
    }
}

@Composable
internal fun FieldLabel(label: String, required: Boolean, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The asterisk is a separate Text so it can be red and bold while the label keeps its
        // theme color.
        if (required) {
            Text(
                text = " *",
                style = MaterialTheme.typography.titleSmall,
                color = BrandColors.red,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
internal fun FieldFooter(help: String?, error: String?, modifier: Modifier = Modifier) {
    when {
        // A non-blank error replaces the help text rather than stacking with it. A blank error
        // counts as none, so help shows instead.
        !error.isNullOrBlank() -> Row(
            modifier = modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no description because the error text beside the icon carries the meaning.
            Icon(
                imageVector = Icons.Outlined.ErrorOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(16.dp),
            )
            Text(
                text = error,
                modifier = Modifier.padding(start = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        !help.isNullOrBlank() -> Text(
            text = help,
            modifier = modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        else -> Unit
    }
}

/**
 * Picks one value (single) or several (multiple) from [options] in an [AlertDialog]. Comfortable
 * tap targets for the list, a checkmark on selected rows, an optional colored swatch when a row
 * carries a hex [FieldOption.color]. Single-select closes as soon as a row is picked; multi-select
 * stays open for further toggling until "Done" dismisses it. When [onClear] is given, an extra
 * button clears and dismisses.
 */
@Composable
internal fun OptionPickerDialog(
    title: String,
    options: List<FieldOption>,
    selected: Set<String>,
    multiple: Boolean,
    onDismiss: () -> Unit,
    onToggle: (String) -> Unit,
    onClear: (() -> Unit)? = null,
) {
    // The option list is capped at 420dp tall and scrolls past that, keeping long lists inside the
    // dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Multi-select names the button "Done" because the dialog stays open between
                // toggles.
                Text(if (multiple) "Done" else "Close")
            }
        },
        dismissButton = {
            if (onClear != null) {
                // Clear runs before dismissal, so the caller sees the cleared selection while the
                // dialog is still up.
                TextButton(onClick = {
                    onClear()
                    onDismiss()
                }) {
                    Text("Clear")
                }
            }
        },
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                options.forEach { option ->
                    val isSelected = selected.contains(option.value)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = minTouchTarget)
                            .clickable {
                                onToggle(option.value)
                                // onToggle runs first so the pick reaches the caller before a
                                // single-select dialog closes. Multi-select rows only toggle.
                                if (!multiple) onDismiss()
                            }
                            .padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        OptionSwatch(option.color)
                        Text(
                            text = option.label,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        if (isSelected) {
                            Icon(
                                imageVector = Icons.Filled.Check,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                }
                // The placeholder is shown only when the list is empty, so the dialog body is
                // never blank.
                if (options.isEmpty()) {
                    Text(
                        text = "No options available yet. They arrive with the next sync.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
    )
}

/** A small rounded swatch for an option's hex [color]; renders nothing when [color] is null or unparseable. */
@Composable
internal fun OptionSwatch(color: String?, modifier: Modifier = Modifier) {
    // An early return also skips the end padding, so rows without a color have their label flush
    // at the start.
    val parsed = parseHexColor(color) ?: return
    // The swatch is decorative and has its semantics cleared, so accessibility services skip it.
    Box(
        modifier = modifier
            .padding(end = 12.dp)
            .size(14.dp)
            .background(parsed, RoundedCornerShape(4.dp))
            .clearAndSetSemantics {},
    )
}

/**
 * Parses `#RRGGBB` (made opaque) or `#AARRGGBB` (case-insensitive, leading '#' optional) into a
 * Compose [Color]; returns null for anything else.
 */
internal fun parseHexColor(hex: String?): Color? {
    // Whitespace is trimmed before the '#' is removed, and only one leading '#' is stripped.
    val digits = hex?.trim()?.removePrefix("#") ?: return null
    // Length is checked before parsing, so three-digit shorthand and other lengths return null
    // instead of a wrong color.
    if (digits.length != 6 && digits.length != 8) return null
    // Parsed as Long because eight hex digits can exceed Int's range, e.g. FFFFFFFF.
    val rgb = digits.toLongOrNull(16) ?: return null
    // Six digits get full alpha OR-ed in, so "1E88E5" becomes 0xFF1E88E5. Eight digits keep their
    // own alpha, so "#80FF0000" is half-transparent red.
    val argb = if (digits.length == 6) (0xFF000000L or rgb) else rgb
    return Color(argb)
}

/** Vertical gap of [height] dp. */
@Composable
internal fun FieldSpacer(height: Int = 12) = Box(Modifier.size(width = 1.dp, height = height.dp))

/**
 * Lays out up to two child fields side-by-side in a single row, sharing the available width
 * 50/50, top-aligned so labels and help text start at the same y regardless of field height.
 *
 * Neither child claims more than half the row — even if only the left one is supplied, the
 * right slot is left as an empty half-width box rather than letting the left field grow.
 */
@Composable
internal fun HalfWidthRow(
    left: @Composable () -> Unit,
    right: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both slots use weight 1f after the 12dp gap, so a 360dp row gives each side 174dp.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            left()
        }
        if (right != null) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                right()
            }
        } else {
            // Empty filler keeps the left field at half width when there is no right field.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { }
        }
    }
}
