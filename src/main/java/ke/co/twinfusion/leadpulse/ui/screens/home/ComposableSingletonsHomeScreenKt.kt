/*
 * Supplies the fixed content of the home screen's "Start capture" button as one composable lambda,
 * created once and reused.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLocationAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/** Content of the home screen's "Start capture" button. */
object `ComposableSingletons$HomeScreenKt` {
    /**
     * The RowScope receiver lays out icon, spacer and label side by side. The icon has a null
     * content description because the label next to it already names the action.
     */
    internal val lambda_1: @Composable (RowScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.AddLocationAlt,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(
            Modifier.size(Spacing.small)
        )
        Text(
            text = "Start capture",
            fontWeight = FontWeight.SemiBold
        )
    }
}
