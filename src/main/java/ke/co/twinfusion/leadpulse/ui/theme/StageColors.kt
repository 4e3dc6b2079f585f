package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color
import ke.co.twinfusion.leadpulse.ui.components.fields.parseHexColor

/**
 * Pipeline stage colors.
 *
 * `New=Teal, Contacted=Cyan, Qualified=Green, Proposal=indigo, Negotiation=Amber,
 * Won=Lime, Lost=Red`, plus the Nurture (purple) / Unqualified (blue-grey)
 * statuses. Keys are matched case-insensitively; unknown keys render muted.
 */
object StageColors {
    val New = BrandColors.teal
    val Contacted = BrandColors.cyan
    val Qualified = BrandColors.green
    /**
     * Proposal, Nurture and Unqualified have no brand color, so they use fixed values here.
     */
    val Proposal = Color(0xFF3949AB)
    val Negotiation = BrandColors.amber
    val Won = BrandColors.lime
    val Lost = BrandColors.red
    val Nurture = Color(0xFF8E24AA)
    val Unqualified = Color(0xFF78909C)

    /**
     * Keys are lowercased before matching. Null and unlisted keys render muted.
     */
    fun forKey(key: String?): Color = when (key?.lowercase()) {
        "new" -> New
        "contacted" -> Contacted
        "qualified" -> Qualified
        "proposal" -> Proposal
        "negotiation" -> Negotiation
        "won" -> Won
        "lost" -> Lost
        "nurture" -> Nurture
        "unqualified" -> Unqualified
        else -> BrandColors.textMuted
    }
}

/** A stage's colour: its own hex when it parses, else the colour of its category. */
fun stageColor(category: String?, hex: String?): Color = parseHexColor(hex) ?: StageColors.forKey(category)
