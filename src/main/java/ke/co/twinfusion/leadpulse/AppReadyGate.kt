package ke.co.twinfusion.leadpulse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ke.co.twinfusion.leadpulse.ui.components.UpdateRequiredScreen
import ke.co.twinfusion.leadpulse.ui.nav.LeadPulseShell
import ke.co.twinfusion.leadpulse.ui.screens.auth.LoginScreen
import ke.co.twinfusion.leadpulse.ui.screens.auth.WorkspacePickerScreen
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.state.UiGraph

/**
 * The app's root: provides [LocalUiGraph], restores the
 * session, then shows the update gate, the sign-in screen, the workspace picker or the main shell.
 */
@Composable
fun AppReadyGate() {
    val context = LocalContext.current
    val graph = remember { UiGraph.resolve(context) }
    CompositionLocalProvider(LocalUiGraph provides graph) {
        val session by graph.session.session.collectAsStateWithLifecycle()
        val update by graph.updates.state.collectAsStateWithLifecycle()
        LaunchedEffect(graph) { graph.session.restore() }
        when {
            update.showGate -> UpdateRequiredScreen(update, graph.updates)
            !session.restored -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            !session.signedIn -> LoginScreen(onForgotPassword = {})
            session.needsWorkspace -> WorkspacePickerScreen()
            else -> LeadPulseShell(graph)
        }
    }
}
