/*
 * Groups the icon, colour, headline, detail text and spinning flag that together depict one state.
 */
package ke.co.twinfusion.leadpulse.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class SyncVisuals(
    val icon: ImageVector,
    val color: Color,
    val headline: String,
    val detail: String,
    val spinning: Boolean,
)
