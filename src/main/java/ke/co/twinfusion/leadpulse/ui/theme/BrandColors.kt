package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The LeadPulse brand palette. These are fixed brand colors used directly when
 * a specific brand color is wanted. Status/semantic colors live in
 * StatusColors/StageColors/PriorityColors, built from these.
 */
object BrandColors {

    // ---- Light ------------------------------------------------------------
    val navy = Color(0xFF0D2B45)
    val navy700 = Color(0xFF163A5C)
    /**
     * Red, Amber, Green, Teal, Cyan and Lime also back the follow-up, GPS, priority and stage
     * colors, so editing one recolors those statuses.
     */
    val teal = Color(0xFF0097A7)
    val teal700 = Color(0xFF00838F)
    val cyan = Color(0xFF00BCD4)
    val lime = Color(0xFFA5D63F)
    val green = Color(0xFF2E7D32)
    val amber = Color(0xFFF9A825)
    val red = Color(0xFFD32F2F)
    val purple = Color(0xFF6A1B9A)
    val gold = Color(0xFFC99A06)
    /** Text on [warningSurface]: a darker amber that reads on the pale fill. */
    val warning = Color(0xFF9A6700)
    val warningSurface = Color(0xFFFFF4D6)

    /**
     * Each neutral below has a twin with the same name plus Dark further down.
     */
    val bg = Color(0xFFF4F7FA)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFEEF3F7)
    val textPrimary = Color(0xFF263238)
    val textMuted = Color(0xFF607D8B)
    val border = Color(0xFFDCE3EA)

    // ---- Dark -------------------------------------------------------------
    val bgDark = Color(0xFF0F1C28)
    val surfaceDark = Color(0xFF16283A)
    val surface2Dark = Color(0xFF1D3349)
    val textPrimaryDark = Color(0xFFE6EEF5)
    val textMutedDark = Color(0xFF9FB3C4)
    val borderDark = Color(0xFF274A66)
}
