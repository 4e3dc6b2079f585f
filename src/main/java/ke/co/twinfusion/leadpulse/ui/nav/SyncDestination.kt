/*
 * Hosts the sync screen in navigation. Opening a lead becomes a navigate call to the lead-detail
 * route built from that lead's id.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.sync.SyncScreen

internal class SyncDestination(private val navController: NavHostController) {
    /**
     * Only lead opening is wired here, and the back stack entry supplies no arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        SyncScreen(
            onOpenLead = { id -> navController.navigate(Routes.leadDetail(id)) },
        )
    }
}
