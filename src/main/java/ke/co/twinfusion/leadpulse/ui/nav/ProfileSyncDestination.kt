/*
 * Shows the same profile screen as ProfileBackDestination, but with no back action. It passes null
 * for onBack, while the sync action still navigates to the "sync" route.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.profile.ProfileScreen

internal class ProfileSyncDestination(private val navController: NavHostController) {
    /**
     * The backStackEntry parameter is unused, so no route arguments reach this screen.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        ProfileScreen(
            onBack = null,
            onOpenSync = { navController.navigate("sync") },
        )
    }
}
