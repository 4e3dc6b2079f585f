/*
 * Hosts the follow-ups screen in the navigation graph. The invoke operator runs inside an animated
 * content scope, renders FollowUpsScreen, and turns its lead and day callbacks into navigate calls
 * on routes built by Routes.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.followups.FollowUpsScreen

internal class FollowUpsDestination(private val navController: NavHostController) {
    /**
     * The back stack entry is ignored, so this screen takes no route arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        FollowUpsScreen(
            onOpenLead = { id -> navController.navigate(Routes.leadDetail(id)) },
            onOpenDay = { ms -> navController.navigate(Routes.followUpDay(ms)) },
        )
    }
}
