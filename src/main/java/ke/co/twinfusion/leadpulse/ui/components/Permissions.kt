/*
 * Gates a runtime permission request behind a rationale dialog, and offers an inline notice that
 * can open the app's system settings page. rememberPermissionGate keeps a granted flag and a
 * dialog-visibility flag, both keyed on the permission, and returns a PermissionGate whose request
 * callback either reports success at once or shows the dialog. Continuing from the dialog launches
 * the system multi-permission request, and its result updates the flag and calls onResult.
 * PermissionNotice and openAppSettings stand apart from that state and act only through the
 * callbacks they are given.
 */
package ke.co.twinfusion.leadpulse.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

@Composable
fun rememberPermissionGate(
    permission: AppPermission,
    onResult: (Boolean) -> Unit = {},
): PermissionGate {
    val context = LocalContext.current
    // Granted is read from isGranted only when the permission key changes, so a grant made
    // elsewhere is not seen until the launcher result arrives or the key changes.
    var granted by remember(permission) { mutableStateOf(permission.isGranted(context)) }
    var showRationale by remember(permission) { mutableStateOf(false) }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        granted = result.values.any { it } || permission.isGranted(context)
        onResult(granted)
    }

    // The dialog is emitted inside the caller's composition, so it appears wherever the gate is
    // remembered.
    if (showRationale) {
        PermissionRationaleDialog(
            permission = permission,
            onDismiss = { showRationale = false },
            onContinue = {
                showRationale = false
                if (permission.manifestPermissions.isEmpty()) {
                    // Nothing to request at runtime, so treat access as granted.
                    granted = true
                    onResult(true)
                } else {
                    // Every manifest permission goes out in one system request, and the launcher
                    // callback above handles the answer.
                    launcher.launch(permission.manifestPermissions.toTypedArray())
                }
            },
        )
    }

    // A new gate is built on each recomposition, so its granted value reflects the current state.
    return PermissionGate(
        permission = permission,
        granted = granted,
        request = {
            if (granted) onResult(true) else showRationale = true
        },
    )
}

@Composable
private fun PermissionRationaleDialog(
    permission: AppPermission,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
) {
    // Cancel and outside dismissal both just hide the dialog without calling onResult.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onContinue) { Text("Continue") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        icon = { Icon(permission.icon, contentDescription = null) },
        title = { Text(permission.title) },
        text = { Text(permission.rationale, style = MaterialTheme.typography.bodyMedium) },
    )
}

@Composable
fun PermissionNotice(
    permission: AppPermission,
    onEnable: () -> Unit,
    modifier: Modifier = Modifier,
    showSettings: Boolean = false,
) {
    val context = LocalContext.current
    Column(
        modifier
            .fillMaxWidth()
            .padding(Spacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(permission.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(permission.title, style = MaterialTheme.typography.titleSmall)
        }
        Spacer(Modifier.height(Spacing.tiny))
        Text(
            permission.rationale,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onClick = onEnable) { Text("Enable") }
            // The settings button appears only when the caller passes showSettings.
            if (showSettings) TextButton(onClick = { openAppSettings(context) }) { Text("Open settings") }
        }
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, and runCatching
 * drops any failure to start the settings screen.
 */
fun openAppSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
