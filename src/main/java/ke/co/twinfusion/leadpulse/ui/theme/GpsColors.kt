package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Map GPS accuracy colors: ≤20 m good (green), ≤100 m ok (amber),
 * >100 m or unknown poor (red).
 */
object GpsColors {
    fun forAccuracyMeters(accuracy: Double?): Color = when {
        // Unknown accuracy is poor. Bounds are inclusive, so exactly 20 m is green and exactly 100
        // m is amber.
        accuracy == null -> BrandColors.red
        accuracy <= 20.0 -> BrandColors.green
        accuracy <= 100.0 -> BrandColors.amber
        else -> BrandColors.red
    }
}
