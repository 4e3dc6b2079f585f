/*
 * Renders the bottom bar for the current route and sends each chosen tab's route through
 * navigateToTab on the shared NavHostController.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedVisibilityScope.AppBottomBarContent(
    currentRoute: String?,
    navController: NavHostController,
) {
    LeadPulseBottomBar(
        currentRoute = currentRoute,
        onTabSelected = { tab -> navigateToTab(navController, tab.route) },
    )
}
