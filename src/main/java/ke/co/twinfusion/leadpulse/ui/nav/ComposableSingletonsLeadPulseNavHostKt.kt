/*
 * Holds two composable lambdas as fields of a singleton object, so each is created once and the
 * same instance is reused. One draws a back arrow labelled "Back". The other draws a raised 52dp
 * circle with a teal-to-cyan gradient and a white plus sign.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors

// Shared composable content for the nav host: the back arrow and the capture FAB.
object ComposableSingletonsLeadPulseNavHostKt {
    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts, so the arrow points the right
     * way there.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The -6dp offset lifts the circle above its normal position. Clip comes before background so
     * the gradient is drawn only inside the circle.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .offset(y = (-6).dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(BrandColors.teal700, BrandColors.teal, BrandColors.cyan),
                    ),
                )
                .semantics { contentDescription = "Capture a new lead" },
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the enclosing Box already announces "Capture a new
            // lead", which avoids a second, duplicate announcement.
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = Color.White,
            )
        }
    }
}
