/*
 * Shows the profile screen as a pushed destination. Back pops the navigation stack, and the sync
 * action navigates to the literal "sync" route.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ke.co.twinfusion.leadpulse.ui.screens.profile.ProfileScreen

internal class ProfileBackDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
    ) {
        // A non-null onBack is what sets this apart from ProfileSyncDestination, which passes
        // null.
        ProfileScreen(
            onBack = { navController.popBackStack() },
            onOpenSync = { navController.navigate("sync") },
        )
    }
}
