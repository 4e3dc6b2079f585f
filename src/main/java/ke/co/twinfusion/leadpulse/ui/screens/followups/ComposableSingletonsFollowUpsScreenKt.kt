/*
 * Holds five stateless composable lambdas for the follow-ups screen, each created once when the
 * object loads and then reused by reference. Four draw a single icon with a spoken label, and one
 * adds vertical space inside a lazy list item.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/** Shared, stateless composable lambdas used by the follow-ups screen. */
object `ComposableSingletons$FollowUpsScreenKt` {
    internal val lambda_1: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.CalendarMonth,
            contentDescription = "Day view"
        )
    }

    /**
     * Uses the same arrow as the previous-day lambda, and only the content description differs, so
     * screen readers can tell back navigation from stepping a day.
     */
    internal val lambda_2: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    internal val lambda_3: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Previous day"
        )
    }

    /**
     * Auto-mirrored arrows flip in right-to-left layouts, so next and previous still point the
     * matching way.
     */
    internal val lambda_4: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = "Next day"
        )
    }

    /**
     * The LazyItemScope receiver means this only fits as lazy list item content; its height comes
     * from Spacing.medium.
     */
    internal val lambda_5: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(
            modifier = Modifier.height(Spacing.medium)
        )
    }
}
