package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Lead-status colors.
 *
 * Screens call [StatusColors.forStatus] so a status renders the same color
 * everywhere.
 */
object StatusColors {
    /**
     * Reuses StageColors so a status matches its same-named stage. Proposal and negotiation are
     * not listed here, so they render muted.
     */
    fun forStatus(status: String?): Color = when (status?.lowercase()) {
        "new" -> StageColors.New
        "contacted" -> StageColors.Contacted
        "qualified" -> StageColors.Qualified
        "nurture" -> StageColors.Nurture
        "unqualified" -> StageColors.Unqualified
        "lost" -> StageColors.Lost
        "won" -> StageColors.Won
        else -> BrandColors.textMuted
    }
}
