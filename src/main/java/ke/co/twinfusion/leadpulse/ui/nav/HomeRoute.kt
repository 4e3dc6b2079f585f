/*
 * Connects the home screen's callbacks to navigation: lead keys go through Routes.leadDetail, tab
 * targets through navigateToTab, and the sync screen is pushed directly by route.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.home.HomeScreen

@Composable
internal fun AnimatedContentScope.HomeRoute(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // Sync is the one target pushed with plain navigate instead of navigateToTab.
    HomeScreen(
        onOpenLead = { key -> navController.navigate(Routes.leadDetail(key)) },
        onCapture = { navigateToTab(navController, "capture") },
        onOpenLeads = { navigateToTab(navController, "leads") },
        onOpenFollowUps = { navigateToTab(navController, "follow-ups") },
        onOpenSync = { navController.navigate("sync") },
    )
}
