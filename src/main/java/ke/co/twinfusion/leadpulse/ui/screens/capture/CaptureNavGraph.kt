/*
 * Registers the two capture destinations on a navigation graph and offers a host that shows the
 * same form screen without navigation. Picking a form on `capture` navigates to the fill route
 * with that form's id. The fill route reads the id back, builds the screen's dependencies and
 * wraps the done and cancel callbacks. Saving first reports the lead key to `onLeadSaved` and then
 * pops the fill screen. `CaptureFormHost` uses the same dependencies but passes its callbacks
 * through unchanged, so its caller decides what happens after save or cancel.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.StateFlow
import ke.co.twinfusion.leadpulse.domain.model.SyncState
import ke.co.twinfusion.leadpulse.ui.nav.Routes

/**
 * The capture section of the app:
 *  - `capture` → form picker
 *  - `forms/{formId}/fill` → renders the picked form into [FormFillScreen].
 *    On save → reports the lead key, then pops back.
 */
fun NavGraphBuilder.captureGraph(
    navController: NavHostController,
    deviceId: String? = null,
    assignedTo: Long? = null,
    onLeadSaved: (leadKey: String) -> Unit = {},
    syncState: StateFlow<SyncState>? = null,
    onSyncNow: (() -> Unit)? = null,
) {
    composable("capture") {
        // A flow is collected only when one is passed; otherwise the picker gets a null snapshot.
        val syncSnapshot = syncState?.collectAsState()?.value
        FormPickerScreen(
            onFormPick = { formId -> navController.navigate(Routes.formFill(formId)) },
            syncState = syncSnapshot,
            onSyncNow = onSyncNow,
        )
    }
    // The id is declared `LongType`, so it is read with `getLong`; if the entry has no arguments,
    // `0L` is used.
    composable(
        route = "forms/{formId}/fill",
        arguments = listOf(navArgument("formId") { type = NavType.LongType }),
    ) { entry ->
        val formId = entry.arguments?.getLong("formId") ?: 0L
        val captureDeps = rememberCaptureDependencies()
        // `remember` keeps one lambda across recompositions until the callback or controller
        // changes.
        val handleDone: (String) -> Unit = remember(onLeadSaved, navController) {
            { leadKey: String ->
                onLeadSaved(leadKey)
                navController.popBackStack()
            }
        }
        // The trailing `Unit` makes this lambda `() -> Unit` instead of returning `popBackStack`'s
        // Boolean.
        val handleCancel = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        FormFillScreen(
            formId = formId,
            deps = captureDeps,
            onDone = handleDone,
            onCancel = handleCancel,
            deviceId = deviceId,
            assignedAgentId = assignedTo,
        )
    }
}

/**
 * Renders [FormFillScreen] inline, outside the capture navigation graph.
 */
@Composable
fun CaptureFormHost(
    formId: Long,
    onDone: (leadKey: String) -> Unit,
    onCancel: () -> Unit,
    deviceId: String? = null,
    assignedTo: Long? = null,
) {
    val captureDeps = rememberCaptureDependencies()
    FormFillScreen(
        formId = formId,
        deps = captureDeps,
        onDone = onDone,
        onCancel = onCancel,
        deviceId = deviceId,
        assignedAgentId = assignedTo,
    )
}
