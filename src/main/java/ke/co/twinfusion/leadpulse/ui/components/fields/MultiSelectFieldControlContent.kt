/*
 * Builds the trigger content of a multi-choice field as a ColumnScope lambda: one row at least
 * minTouchTarget tall, holding a text summary and a trailing arrow. Whether the selected list is
 * empty decides both the text and its colour.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.form.FormField

/**
 * Trigger for multi-select — shows a comma-separated list of selected labels (or the placeholder
 * when empty).
 */
internal fun multiSelectFieldControlContent(
    selected: List<String>,
    field: FormField,
): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = minTouchTarget)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (selected.isEmpty()) {
                // Falls back to the field placeholder first, and to a hint that more than one
                // choice is allowed only when that placeholder is null.
                field.placeholder ?: "Select one or more"
            } else {
                // Each entry goes through field.optionLabel before joining, in list order; e.g.
                // entries "a" and "b" labelled Red and Blue show "Red, Blue", and duplicates
                // appear twice.
                selected.joinToString(", ") { field.optionLabel(it) }
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color =
                if (selected.isEmpty()) {
                    // Muted colour is used only for the placeholder.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
        )
        // The arrow is decorative, so it has no content description.
        Icon(imageVector = Icons.Outlined.ArrowDropDown, contentDescription = null)
    }
}
