/*
 * Enum describing each bottom-bar destination by its route string from Routes, a display label, an
 * unselected and a selected icon, and a prominent flag that defaults to false. Only Capture sets
 * prominent, so the bar can single it out.
 */
package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PeopleAlt
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PeopleAlt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom navigation's five top-level destinations, in display order. `Capture` is flagged as
 * the prominent action between Leads and Follow-ups.
 */
enum class BottomTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
    val prominent: Boolean = false,
) {
    Home(Routes.HOME, "Home", Icons.Outlined.Dashboard, Icons.Filled.Dashboard),
    Leads(Routes.LEADS, "Leads", Icons.Outlined.PeopleAlt, Icons.Filled.PeopleAlt),
    /**
     * Capture uses the same filled AddCircle for both states, so its icon does not change when
     * selected.
     */
    Capture(Routes.CAPTURE, "Capture", Icons.Filled.AddCircle, Icons.Filled.AddCircle, prominent = true),
    FollowUps(Routes.FOLLOW_UPS, "Follow-ups", Icons.Outlined.Notifications, Icons.Filled.NotificationsActive),
    More(Routes.MORE, "More", Icons.Outlined.MoreHoriz, Icons.Filled.MoreHoriz),
    ;

    companion object {
        /**
         * Matches declaration order, and carries the same five routes as Routes.TAB_ROUTES, so
         * both need updating together when a tab is added or removed.
         */
        val ordered = listOf(Home, Leads, Capture, FollowUps, More)
    }
}
