/*
 * Maps a follow-up's status and due flags to a brand color.
 */
package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Follow-up status colors: overdue / due-today / upcoming / done.
 * Overdue is red.
 */
object FollowUpColors {
    val overdue: Color = BrandColors.red
    val today: Color = BrandColors.amber
    val upcoming: Color = BrandColors.teal
    val done: Color = BrandColors.green

    /**
     * Order matters: "done" or "cancelled" beats the flags, so an overdue done item stays green,
     * and overdue beats dueToday.
     */
    fun forStatus(status: String?, overdue: Boolean, dueToday: Boolean): Color = when {
        status == "done" -> done
        status == "cancelled" -> BrandColors.textMuted
        overdue -> this.overdue
        dueToday -> today
        else -> upcoming
    }
}
