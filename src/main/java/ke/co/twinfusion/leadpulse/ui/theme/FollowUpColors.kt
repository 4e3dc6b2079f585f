package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Follow-up status colors: overdue / due-today / upcoming / done.
 * Overdue is red.
 */
object FollowUpColors {
    val Overdue: Color = BrandColors.Red
    val Today: Color = BrandColors.Amber
    val Upcoming: Color = BrandColors.Teal
    val Done: Color = BrandColors.Green

    /**
     * Order matters: done and cancelled win over overdue, so a finished follow-up past its due
     * date isn't red.
     */
    fun forStatus(status: String?, overdue: Boolean, dueToday: Boolean): Color = when {
        status == "done" -> Done
        status == "cancelled" -> BrandColors.TextMuted
        overdue -> Overdue
        dueToday -> Today
        else -> Upcoming
    }
}
