package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The LeadPulse brand palette. These are fixed brand colors used directly when
 * a specific brand color is wanted. Status/semantic colors live in
 * StatusColors/StageColors/PriorityColors, built from these.
 */
object BrandColors {

    // ---- Light ------------------------------------------------------------
    val Navy = Color(0xFF0D2B45)
    val Navy700 = Color(0xFF163A5C)
    /**
     * Red, Amber, Green, Teal, Cyan and Lime also back the follow-up, GPS, priority and stage
     * colors, so editing one recolors those statuses.
     */
    val Teal = Color(0xFF0097A7)
    val Teal700 = Color(0xFF00838F)
    val Cyan = Color(0xFF00BCD4)
    val Lime = Color(0xFFA5D63F)
    val Green = Color(0xFF2E7D32)
    val Amber = Color(0xFFF9A825)
    val Red = Color(0xFFD32F2F)
    val Purple = Color(0xFF6A1B9A)

    /**
     * Each neutral below has a twin with the same name plus Dark further down.
     */
    val Bg = Color(0xFFF4F7FA)
    val Surface = Color(0xFFFFFFFF)
    val Surface2 = Color(0xFFEEF3F7)
    val TextPrimary = Color(0xFF263238)
    val TextMuted = Color(0xFF607D8B)
    val Border = Color(0xFFDCE3EA)

    // ---- Dark -------------------------------------------------------------
    val BgDark = Color(0xFF0F1C28)
    val SurfaceDark = Color(0xFF16283A)
    val Surface2Dark = Color(0xFF1D3349)
    val TextPrimaryDark = Color(0xFFE6EEF5)
    val TextMutedDark = Color(0xFF9FB3C4)
    val BorderDark = Color(0xFF274A66)
}
