/*
 * Reads the day argument from the back stack entry and wires the day screen's back and lead
 * callbacks to the NavHostController.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.followups.FollowUpDayScreen

@Composable
internal fun AnimatedContentScope.FollowUpDayRoute(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing epochDay argument falls back to 0L instead of failing.
    FollowUpDayScreen(
        initialEpochDay = entry.arguments?.getLong("epochDay") ?: 0L,
        onBack = { navController.popBackStack() },
        onOpenLead = { key -> navController.navigate(Routes.leadDetail(key)) },
    )
}
