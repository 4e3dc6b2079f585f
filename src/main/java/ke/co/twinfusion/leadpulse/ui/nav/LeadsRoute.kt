/*
 * Maps the leads list screen's callbacks to navigation: opening a lead pushes its detail route,
 * and capture switches tabs through navigateToTab.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.leads.LeadsScreen

@Composable
internal fun AnimatedContentScope.LeadsRoute(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // No arguments are read from entry here.
    LeadsScreen(
        onOpenLead = { key -> navController.navigate(Routes.leadDetail(key)) },
        onCapture = { navigateToTab(navController, "capture") },
    )
}
