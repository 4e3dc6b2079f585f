/*
 * Builds the settings screen by collecting session, notification preference, API address, sync and
 * update flows from the LocalUiGraph and passing them, along with a coroutine scope, to item
 * composables in one lazy column. The sign-out flag, the clear-data stage and the blocked counts
 * live in remembered MutableState holders. Those holders are passed by reference to the items and
 * to clearLocalData, so code outside this function can open or close the dialogs drawn after the
 * column. updateStatusLine reduces update state to one sentence, and PrefSwitch and PermissionRow
 * share a row layout with a minimum touch-target height.
 */
package ke.co.twinfusion.leadpulse.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

import ke.co.twinfusion.leadpulse.ui.components.AppPermission
import ke.co.twinfusion.leadpulse.ui.components.Fmt
import ke.co.twinfusion.leadpulse.ui.components.Pill
import ke.co.twinfusion.leadpulse.ui.components.rememberPermissionGate
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.ClearDataResult
import ke.co.twinfusion.leadpulse.ui.state.LocalUiGraph
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Me / Settings screen: session, sync, notification preferences, permissions,
 * API address, app updates, sign-out and clearing local data.
 *
 * [onBack] is optional; when it is non-null the screen shows a top bar with a
 * back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onBack: (() -> Unit)?,
    onOpenSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalUiGraph.current
    val scope = rememberCoroutineScope()
    // These flows are kept as State holders rather than delegated values so the holders themselves
    // can be handed to the items below; sync state is also unwrapped into sync for the sign-out
    // dialog text.
    val session = graph.session.session.collectAsStateWithLifecycle()
    val prefs = graph.session.notificationPrefs.collectAsStateWithLifecycle()
    val apiBaseUrl = graph.session.apiBaseUrl.collectAsStateWithLifecycle()
    val syncState = graph.sync.state.collectAsStateWithLifecycle()
    val sync by syncState
    val updateState = graph.updates.state.collectAsStateWithLifecycle()

    // The draft is keyed on the stored address, so typing survives recomposition while the address
    // stays the same, but any change to the stored value recreates the draft with the new value
    // and drops an unsaved edit.
    val apiDraft = remember(apiBaseUrl.value) { mutableStateOf(apiBaseUrl.value) }
    // The holder, and not only the delegated variable, is kept because AccountSectionItem and
    // SignOutButtonContent receive it and write to it.
    val confirmSignOutState = remember { mutableStateOf(false) }
    var confirmSignOut by confirmSignOutState
    val clearStageState = remember { mutableStateOf(ClearStage.None) }
    var clearStage by clearStageState
    val clearBlockedState = remember { mutableStateOf<ClearDataResult.BlockedByPending?>(null) }
    var clearBlocked by clearBlockedState

    // Location permission results are forwarded to the location service.
    val locationGate = rememberPermissionGate(AppPermission.Location) { granted ->
        graph.location.onPermissionResult(granted)
    }
    val cameraGate = rememberPermissionGate(AppPermission.Camera)
    val notificationsGate = rememberPermissionGate(AppPermission.Notifications)
    // Keyed on the granted flag, this runs on first composition and again on every change, so the
    // location service hears the current status even when the change did not arrive through the
    // gate's callback.
    LaunchedEffect(locationGate.granted) { graph.location.onPermissionResult(locationGate.granted) }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The top bar and its back button appear only when a back action was supplied.
        if (onBack != null) {
            TopAppBar(
                title = { ProfileTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) { BackIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        }

        LazyColumn(
            contentPadding = PaddingValues(
                start = Spacing.gutter,
                top = Spacing.medium,
                end = Spacing.gutter,
                bottom = Spacing.bottomBarInset,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // ProfileSessionItem and ProfileWorkspaceItem return a function that is then invoked
            // with the lazy item scope as its argument.
            item { ProfileSessionItem(session)(this) }
            item { ProfileWorkspaceItem(graph, session)(this) }
            item { SyncSection(onOpenSync, syncState, scope, graph) }
            item { NotificationsItem(scope, graph, prefs, notificationsGate) }
            item { PermissionsItem(locationGate, cameraGate, notificationsGate) }
            // The item scope is passed explicitly as the last argument here instead of being used
            // as a receiver.
            item { ApiBaseItemContent(apiDraft, scope, graph, apiBaseUrl, this) }
            item { AboutSectionItem(graph, session, updateState) }
            item { AccountSectionItem(confirmSignOutState, clearStageState) }
        }
    }

    // The dialog text picks the warning whenever there is pending work or any failed mutation; for
    // example, 2 pending and 1 failed mutations with 3 pending media read as 3 change(s) and 3
    // upload(s).
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                SignOutButtonContent(scope, graph, confirmSignOutState, syncState)
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) { SignOutDismissLabel() }
            },
            icon = { SignOutIcon() },
            title = { SignOutTitle() },
            text = {
                Text(
                    if (sync.hasPendingWork || sync.failedMutations > 0) {
                        "You still have ${sync.pendingMutations + sync.failedMutations} " +
                            "change(s) and ${sync.pendingMedia} upload(s) not on the server. " +
                            "Signing out clears this device's data and they will be lost. Sync first."
                    } else {
                        "You will need a network to sign back in."
                    },
                )
            },
        )
    }

    // Clearing moves None → Confirm → (Blocked or Done) → None; clearLocalData sets both the next stage
    // and, when blocked, the counts shown below.
    when (clearStage) {
        ClearStage.None -> Unit
        // Confirming only launches clearLocalData on the screen's scope and does not change the
        // stage itself, so this dialog stays up until clearLocalData moves the stage on.
        ClearStage.Confirm -> AlertDialog(
            onDismissRequest = { clearStage = ClearStage.None },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { clearLocalData(graph, clearStageState, clearBlockedState) }
                }) { ClearConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { clearStage = ClearStage.None }) { ClearDismissLabel() }
            },
            icon = { ClearIcon() },
            title = { ClearTitle() },
            text = { ClearConfirmText() },
        )
        // Every way out of this dialog resets both the stage and the blocked counts, so old counts
        // are not shown the next time; if the counts are null the text falls back to 0 for each.
        ClearStage.Blocked -> AlertDialog(
            onDismissRequest = { clearStage = ClearStage.None; clearBlocked = null },
            confirmButton = {
                TextButton(onClick = {
                    clearStage = ClearStage.None
                    clearBlocked = null
                    onOpenSync()
                }) { BlockedSyncLabel() }
            },
            dismissButton = {
                TextButton(onClick = { clearStage = ClearStage.None; clearBlocked = null }) {
                    BlockedDismissLabel()
                }
            },
            icon = { BlockedIcon() },
            title = { BlockedTitle() },
            text = {
                val blocked = clearBlocked
                Text(
                    "${blocked?.mutations ?: 0} change(s) and ${blocked?.media ?: 0} upload(s) " +
                        "have not reached the server. Sync them first — clearing now would " +
                        "lose a day of field work.",
                )
            },
        )
        // The done dialog has a single button, and it only returns the flow to None.
        ClearStage.Done -> AlertDialog(
            onDismissRequest = { clearStage = ClearStage.None },
            confirmButton = {
                TextButton(onClick = { clearStage = ClearStage.None }) { DoneLabel() }
            },
            title = { DoneTitle() },
            text = { DoneText() },
        )
    }

}

/**
 * The first matching branch wins: checking outranks an available version, which outranks a check
 * message, which outranks a checked timestamp. For example, available true with a non-null
 * checkMessage still shows the version line.
 */
internal fun updateStatusLine(update: AppUpdateUi): String = when {
    update.checking -> "Checking for updates…"
    update.available -> "Version ${update.latestVersion} is available."
    update.checkMessage != null -> update.checkMessage
    // This branch is reached only when nothing is checking, no version is available and there is
    // no message, so a timestamp alone means the app is current.
    update.checkedAtMillis != null ->
        "You have the latest version. Checked ${Fmt.relative(update.checkedAtMillis)}."
    else -> "Updates are checked automatically when the phone syncs."
}

/**
 * The switch keeps no state of its own and reports the new value through onChange, so the caller
 * must feed the stored value back as checked for the toggle to stick.
 */
@Composable
internal fun PrefSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // heightIn keeps the row at least touch-target tall even when the title is a single short
    // line.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Spacing.touchTarget),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all remaining width, which pushes the trailing control to the
        // row's end.
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// Shows an "Allowed" pill when the permission is granted, otherwise a button to request it.
@Composable
internal fun PermissionRow(title: String, granted: Boolean, onAllow: () -> Unit) {
    // The row uses the same layout as PrefSwitch, so permission rows and preference switches line
    // up in height and alignment.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Spacing.touchTarget),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Once the permission is granted no request action is offered, so onAllow can only be
        // called while it is not granted.
        if (granted) {
            Pill("Allowed", BrandColors.green, Modifier, false)
        } else {
            TextButton(onClick = onAllow) { PermissionActionLabel() }
        }
    }
}
