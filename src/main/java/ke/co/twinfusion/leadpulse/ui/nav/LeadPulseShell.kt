package ke.co.twinfusion.leadpulse.ui.nav

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import ke.co.twinfusion.leadpulse.ui.components.OfflineBanner
import ke.co.twinfusion.leadpulse.ui.screens.capture.captureGraph
import ke.co.twinfusion.leadpulse.ui.state.UiGraph
import kotlinx.coroutines.launch

/**
 * The signed-in shell: a NavHost over [Routes], the top bar with its sync action on the tab and
 * sync screens, and the bottom bar on the tab roots.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeadPulseShell(graph: UiGraph) {
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val scope = rememberCoroutineScope()
    val syncState = graph.sync.state.collectAsState()
    val session by graph.session.session.collectAsState()
    val onTab = currentRoute in Routes.TAB_ROUTES
    Scaffold(
        topBar = {
            // Screens with their own back arrow draw their own bar; the sync screen has none.
            if (onTab || currentRoute == Routes.SYNC_STATUS) TopAppBar(
                title = { Text(BottomTab.entries.firstOrNull { it.route == currentRoute }?.label ?: "Sync") },
                navigationIcon = {
                    if (!onTab) IconButton(onClick = { navController.popBackStack() }) {
                        ComposableSingletonsLeadPulseNavHostKt.lambda_1()
                    }
                },
                actions = { AppTopBarActions(currentRoute, graph, navController, scope, syncState) },
            )
        },
        bottomBar = {
            AnimatedVisibility(visible = onTab) { AppBottomBarContent(currentRoute, navController) }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            OfflineBanner(syncState.value.isOffline)
            NavHost(navController, startDestination = Routes.HOME) {
                composable(Routes.HOME) { HomeRoute(navController, it) }
                composable(Routes.LEADS) { LeadsRoute(navController, it) }
                composable(Routes.LEAD_DETAIL) { LeadDetailRoute(navController, it) }
                composable(Routes.FOLLOW_UPS) { with(FollowUpsDestination(navController)) { invoke(it) } }
                composable(
                    Routes.FOLLOW_UP_DAY,
                    arguments = listOf(navArgument(Routes.ARG_EPOCH_DAY) { type = NavType.LongType }),
                ) { FollowUpDayRoute(navController, it) }
                composable(Routes.SYNC_STATUS) { with(SyncDestination(navController)) { invoke(it) } }
                composable(Routes.MORE) { with(ProfileSyncDestination(navController)) { invoke(it) } }
                composable(Routes.PROFILE) { with(ProfileBackDestination(navController)) { invoke(it) } }
                captureGraph(
                    navController,
                    deviceId = session.deviceId,
                    assignedTo = session.user?.id,
                    syncState = graph.sync.state,
                    onSyncNow = { scope.launch { graph.sync.syncNow() } },
                )
            }
        }
    }
}

/** The five tabs of [BottomTab]; the prominent Capture tab shows the raised capture button. */
@Composable
fun LeadPulseBottomBar(currentRoute: String?, onTabSelected: (BottomTab) -> Unit) {
    NavigationBar {
        BottomTab.ordered.forEach { tab ->
            val selected = currentRoute == tab.route
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tab) },
                icon = {
                    if (tab.prominent) ComposableSingletonsLeadPulseNavHostKt.lambda_2()
                    else Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = null)
                },
                label = { Text(tab.label) },
            )
        }
    }
}

/** Switch tabs: one entry per tab above the start destination, each tab keeping its own state. */
fun navigateToTab(navController: NavHostController, route: String) {
    navController.navigate(route) {
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
