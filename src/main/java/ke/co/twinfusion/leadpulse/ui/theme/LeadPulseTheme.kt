/*
 * Builds the app's light and dark Material 3 colour schemes from BrandColors and picks one at
 * composition time from the system dark-mode setting. Both schemes set the same roles, so any of
 * these roles read from MaterialTheme.colorScheme has a brand value in either mode. Roles not set
 * here keep the Material defaults.
 */
package ke.co.twinfusion.leadpulse.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * In light mode navy leads, with white text on it, and teal and cyan follow as secondary and
 * tertiary colours.
 */
private val LightColors = lightColorScheme(
    primary = BrandColors.navy,
    onPrimary = Color.White,
    primaryContainer = BrandColors.navy700,
    onPrimaryContainer = Color.White,
    secondary = BrandColors.teal,
    onSecondary = Color.White,
    tertiary = BrandColors.cyan,
    background = BrandColors.bg,
    onBackground = BrandColors.textPrimary,
    surface = BrandColors.surface,
    onSurface = BrandColors.textPrimary,
    surfaceVariant = BrandColors.surface2,
    onSurfaceVariant = BrandColors.textMuted,
    outline = BrandColors.border,
    error = BrandColors.red,
)

/**
 * In dark mode teal takes the lead, so onSecondary turns navy to sit on cyan. Error stays the same
 * red in both schemes.
 */
private val DarkColors = darkColorScheme(
    primary = BrandColors.teal,
    onPrimary = Color.White,
    primaryContainer = BrandColors.teal700,
    onPrimaryContainer = Color.White,
    secondary = BrandColors.cyan,
    onSecondary = BrandColors.navy,
    tertiary = BrandColors.lime,
    background = BrandColors.bgDark,
    onBackground = BrandColors.textPrimaryDark,
    surface = BrandColors.surfaceDark,
    onSurface = BrandColors.textPrimaryDark,
    surfaceVariant = BrandColors.surface2Dark,
    onSurfaceVariant = BrandColors.textMutedDark,
    outline = BrandColors.borderDark,
    error = BrandColors.red,
)

/** The LeadPulse Material 3 theme: brand light or dark colours, following the system setting. */
@Composable
fun LeadPulseTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change of the system theme recomposes
    // with the other scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
