/*
 * Builds the trigger content of a single-choice field as a lambda that the caller runs inside a
 * Column-scoped container. It lays out one row at least minTouchTarget tall: the chosen option's
 * swatch, then a label, then an arrow. It keeps no state of its own; the current option is passed
 * in on each call.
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
import ke.co.twinfusion.leadpulse.domain.form.FieldOption
import ke.co.twinfusion.leadpulse.domain.form.FormField

/**
 * Content of the dropdown trigger card: colour swatch, the selected label (or the placeholder)
 * and a drop-down arrow.
 */
internal fun dropdownFieldControlContent(
    selectedOption: FieldOption?,
    field: FormField,
): @Composable ColumnScope.() -> Unit = {
    val current = selectedOption
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = minTouchTarget)
                .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colour swatch of the selected option, if any.
        OptionSwatch(current?.color)

        // Picks the option label, then the field placeholder, then the literal "Select"; e.g. no
        // option and a null placeholder show "Select". weight(1f) takes the leftover width, so the
        // arrow stays at the row's end.
        Text(
            text = current?.label ?: (field.placeholder ?: "Select"),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color =
                if (current == null) {
                    // Muted colour marks placeholder text, so an empty choice looks different from
                    // a chosen one.
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
        )
        // A null contentDescription marks the arrow as decorative, so accessibility services skip
        // it.
        Icon(
            imageVector = Icons.Outlined.ArrowDropDown,
            contentDescription = null,
        )
    }
}
