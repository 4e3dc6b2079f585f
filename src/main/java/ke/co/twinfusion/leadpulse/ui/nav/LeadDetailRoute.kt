/*
 * Hands the lead key from the back stack entry to the detail screen and maps its back and sync
 * callbacks onto the NavHostController.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.leads.LeadDetailScreen

@Composable
internal fun AnimatedContentScope.LeadDetailRoute(
    navController: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing leadKey argument becomes an empty string through orEmpty.
    LeadDetailScreen(
        leadKey = entry.arguments?.getString("leadKey").orEmpty(),
        onBack = { navController.popBackStack() },
        onOpenSync = { navController.navigate("sync") },
    )
}
