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
    val Hair: Dp = 2.dp
    val Tiny: Dp = 4.dp
    val Small: Dp = 8.dp
    val Medium: Dp = 12.dp
    val Gutter: Dp = 16.dp   // page/screen gutter
    val Large: Dp = 20.dp
    val XLarge: Dp = 24.dp
    val Section: Dp = 32.dp

    /** Minimum touch target; controls reserve this much width even when
     *  painted small. */
    val TouchTarget: Dp = 48.dp

    /** Bottom content inset on scrollable screens — clears the bottom nav. */
    val BottomBarInset: Dp = 96.dp
}
