package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The spacing scale used for paddings and gaps. Also hosts the mobile
 * interaction-sizing tokens: those size touch targets and insets, not padding.
 */
object Spacing {
    /**
     * Every step except Hair is a multiple of 4 dp, ascending from Hair to Section.
     */
    val hair: Dp = 2.dp
    val tiny: Dp = 4.dp
    val small: Dp = 8.dp
    val medium: Dp = 12.dp
    val gutter: Dp = 16.dp   // page/screen gutter
    val large: Dp = 20.dp
    val xLarge: Dp = 24.dp
    val section: Dp = 32.dp

    /** Minimum touch target; controls reserve this much width even when
     *  painted small. */
    val touchTarget: Dp = 48.dp

    /** Bottom content inset on scrollable screens — clears the bottom nav. */
    val bottomBarInset: Dp = 96.dp
}
