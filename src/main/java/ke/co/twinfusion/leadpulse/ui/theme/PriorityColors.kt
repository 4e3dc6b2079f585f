package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/** Lead priority colors: low muted, normal teal, high amber, urgent red. */
object PriorityColors {
    /**
     * Matching is case-insensitive. Null or unrecognised priorities fall back to the same muted
     * color as low.
     */
    fun forPriority(priority: String?): Color = when (priority?.lowercase()) {
        "urgent" -> BrandColors.red
        "high" -> BrandColors.amber
        "normal" -> BrandColors.teal
        "low" -> BrandColors.textMuted
        else -> BrandColors.textMuted
    }
}
