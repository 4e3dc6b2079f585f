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
@Composable
fun ProfileScreen(
    onBack: (() -> Unit)?,
    onOpenSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val graph = LocalUiGraph.current
    val scope = rememberCoroutineScope()
    val session by graph.session.session.collectAsStateWithLifecycle()
    val prefs by graph.session.notificationPrefs.collectAsStateWithLifecycle()
    val apiBaseUrl by graph.session.apiBaseUrl.collectAsStateWithLifecycle()
    val sync by graph.sync.state.collectAsStateWithLifecycle()
    val updateState by graph.updates.state.collectAsStateWithLifecycle()

    // The draft is keyed on the stored address, so whenever apiBaseUrl emits a new value any
    // unsaved edit in the field is replaced by it.
    val apiDraft = remember(apiBaseUrl) { mutableStateOf(apiBaseUrl) }
    var confirmSignOut by remember { mutableStateOf(false) }
    var clearStage by remember { mutableStateOf(ClearStage.None) }
    var clearBlocked by remember { mutableStateOf<ClearDataResult.BlockedByPending?>(null) }

    // Location permission results are forwarded to the location service.
    val locationGate = rememberPermissionGate(AppPermission.Location) { granted ->
        graph.location.onPermissionResult(granted)
    }
    val cameraGate = rememberPermissionGate(AppPermission.Camera)
    val notificationsGate = rememberPermissionGate(AppPermission.Notifications)
    // This runs on first composition and again whenever the grant changes, so the location service
    // learns the current state even without a request result; a grant made through the gate can
    // reach it from both this effect and the callback.
    LaunchedEffect(locationGate.granted) { graph.location.onPermissionResult(locationGate.granted) }

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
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

        // The bottom padding keeps the last item clear of Spacing.bottomBarInset at the foot of
        // the screen.
        LazyColumn(
            contentPadding = PaddingValues(
                start = Spacing.gutter,
                top = Spacing.medium,
                end = Spacing.gutter,
                bottom = Spacing.bottomBarInset,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            item { SessionItem(session) }
            item { AccountItem(graph, session) }
            item { SyncItem(onOpenSync, sync, scope, graph) }
            item { NotificationsItem(scope, graph, prefs, notificationsGate) }
            item { PermissionsItem(locationGate, cameraGate, notificationsGate) }
            item { ApiItem(apiDraft, scope, graph, apiBaseUrl) }
            item { UpdatesItem(graph, session, updateState) }
            item {
                AboutItem(
                    onSignOut = { confirmSignOut = true },
                    onClearData = { clearStage = ClearStage.Confirm },
                )
            }
        }
    }

    // Failed mutations count as unsynced here even when hasPendingWork is false; the message adds
    // them to pending ones, e.g. 3 pending plus 2 failed reads as 5 change(s).
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                SignOutConfirmButton(scope, graph, { confirmSignOut = false }, sync)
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

    // Clearing moves None → Confirm → (Blocked or Done) → None; clearData sets both the next stage
    // and, when blocked, the counts shown below.
    when (clearStage) {
        ClearStage.None -> Unit
        ClearStage.Confirm -> AlertDialog(
            onDismissRequest = { clearStage = ClearStage.None },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { clearData(graph, { clearBlocked = it }, { clearStage = it }) }
                }) { ClearConfirmLabel() }
            },
            dismissButton = {
                TextButton(onClick = { clearStage = ClearStage.None }) { ClearDismissLabel() }
            },
            icon = { ClearIcon() },
            title = { ClearTitle() },
            text = { ClearConfirmText() },
        )
        // Every exit from Blocked also nulls clearBlocked, so an earlier block's counts are never
        // shown the next time.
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
 * Branch order sets priority: an ongoing check hides everything else, and an available version
 * hides any check message. For example, checking=false, available=false, checkMessage=null and
 * checkedAtMillis set gives the "latest version" line.
 */
private fun updateStatusLine(update: AppUpdateUi): String = when {
    update.checking -> "Checking for updates…"
    update.available -> "Version ${update.latestVersion} is available."
    update.checkMessage != null -> update.checkMessage
    update.checkedAtMillis != null ->
        "You have the latest version. Checked ${Fmt.relative(update.checkedAtMillis)}."
    else -> "Updates are checked automatically when the phone syncs."
}

@Composable
private fun PrefSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The minimum height keeps the whole row at least Spacing.touchTarget tall even when the text
    // is a single short line.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Spacing.touchTarget),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the title take all width the switch does not use, which keeps the switch
        // at the row's end.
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
private fun PermissionRow(title: String, granted: Boolean, onRequest: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = Spacing.touchTarget),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the title take the remaining width, keeping the pill or button at the
        // row's end.
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (granted) {
            Pill("Allowed", BrandColors.Green, Modifier, false)
        } else {
            TextButton(onClick = onRequest) { PermissionActionLabel() }
        }
    }
}
