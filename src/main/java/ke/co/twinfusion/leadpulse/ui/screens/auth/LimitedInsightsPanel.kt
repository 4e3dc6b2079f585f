package ke.co.twinfusion.leadpulse.ui.screens.auth

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import ke.co.twinfusion.leadpulse.ui.components.SectionCard
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

/** What is known about a sign-in the server answered in a form this version can't read. */
@Composable
fun LimitedInsightsPanel(reason: String, detail: String?) {
    SectionCard(title = "Limited insights") {
        Text(reason, style = MaterialTheme.typography.bodySmall)
        detail?.let {
            Text(it, color = BrandColors.textMuted, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
        }
    }
}
