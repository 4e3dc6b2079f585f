/*
 * Renders the in-app update UI and opens the installer or the download page for the user.
 * UpdateBanner and UpdateRequiredScreen both hand their buttons to UpdateActions. UpdateActions
 * picks one branch from the AppUpdateUi flags in a fixed order: downloading, ready to install,
 * error, available, and otherwise a download-page link. Each button calls back into UpdatesStore
 * (download, dismiss, dismissGate, or the intents it builds), so these composables hold no state
 * of their own and redraw from whatever AppUpdateUi they are given next. Intents start through
 * startSafely, which turns any exception from startActivity into a false return.
 */
package ke.co.twinfusion.leadpulse.ui.components

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.ui.state.AppUpdateUi
import ke.co.twinfusion.leadpulse.ui.state.UpdatesStore
import ke.co.twinfusion.leadpulse.ui.theme.BrandColors
import ke.co.twinfusion.leadpulse.ui.theme.Spacing

/**
 * Launches an intent, swallowing any failure. Returns whether it started,
 * so the caller can fall back to the next route.
 */
fun startSafely(context: Context, intent: Intent?): Boolean {
    // A null intent counts as a failed launch, so the caller moves on to its next route.
    if (intent == null) return false
    // runCatching catches any exception from startActivity, such as ActivityNotFoundException when
    // no app handles the intent, and isSuccess becomes the return value.
    return runCatching { context.startActivity(intent) }.isSuccess
}

/**
 * Tries the install intent first, then falls back to the download page.
 */
fun launchUpdateInstaller(context: Context, store: UpdatesStore) {
    // installIntent may return null or fail to start; either case yields false here.
    val installed = startSafely(context, store.installIntent())
    // The fallback's own result is ignored, so if the download page cannot open either, the tap
    // has no visible effect.
    if (!installed) startSafely(context, store.downloadPageIntent())
}

/**
 * The update prompt card: Download, then progress, then Install.
 * Dismissible; shows nothing unless the banner is wanted.
 */
@Composable
fun UpdateBanner(
    update: AppUpdateUi,
    store: UpdatesStore,
    modifier: Modifier = Modifier,
) {
    // Returning before composing anything means a hidden banner takes no space in the parent
    // layout.
    if (!update.showBanner) return
    SectionCard(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(BrandColors.teal.copy(alpha = 0.14f), MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.SystemUpdate, null, tint = BrandColors.teal)
            }
            // weight(1f) gives the text column whatever width is left after the fixed 40dp icon
            // box.
            Column(modifier = Modifier.weight(1f).padding(horizontal = Spacing.medium)) {
                // A null latestVersion is replaced with an empty string, so the word null never
                // appears in the title.
                Text(
                    "Version ${update.latestVersion ?: ""} is ready",
                    style = MaterialTheme.typography.titleSmall,
                )
                // listOfNotNull drops the size when sizeBytes is null, so the line is either the
                // formatted size followed by " · " and the sentence, or the sentence alone with no
                // leading separator.
                Text(
                    listOfNotNull(
                        update.sizeBytes?.let { Fmt.bytes(it) },
                        "installs over this one and keeps everything on the phone",
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(Spacing.small))
        // Passing a non-null onDismiss is what makes the Later button appear in the available
        // state; here it routes to store.dismiss().
        UpdateActions(update, store, onDismiss = { store.dismiss() })
    }
}

/**
 * The Download → progress → Install flow, shared by the banner and the
 * update-required screen.
 */
@Composable
fun UpdateActions(
    update: AppUpdateUi,
    store: UpdatesStore,
    onDismiss: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    Column(modifier = modifier.fillMaxWidth()) {
        // Branches are tested top to bottom and only the first true one renders. For example, a
        // state that is both downloading and has an error shows the progress bar, not the error.
        when {
            update.downloading -> {
                val pct = update.progress
                // A null progress is shown as an indeterminate bar rather than a fixed fraction.
                if (pct != null) {
                    LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // progress is read as a fraction from 0 to 1; for example, 0.426 times 100 is
                // 42.6, which toInt truncates to 42%.
                Text(
                    if (pct != null) "Downloading… ${(pct * 100).toInt()}%" else "Downloading…",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
            update.readyToInstall -> {
                // launchUpdateInstaller falls back to the download page when the install intent is
                // null or fails to start.
                Button(
                    onClick = { launchUpdateInstaller(context, store) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = Spacing.touchTarget),
                ) { Text("Install version ${update.latestVersion ?: ""}") }
            }
            update.error != null -> {
                Text(
                    update.error,
                    style = MaterialTheme.typography.labelMedium,
                    color = BrandColors.red,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.small)) {
                    // When suggestBrowser is set, a direct route to the download page sits beside
                    // Retry.
                    if (update.suggestBrowser) {
                        Button(onClick = { startSafely(context, store.downloadPageIntent()) }) {
                            Text("Open download page")
                        }
                    }
                    // Retry calls store.download() again, the same call the Download button makes.
                    TextButton(onClick = { store.download() }) { Text("Retry") }
                }
            }
            update.available -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(
                        onClick = { store.download() },
                        modifier = Modifier.heightIn(min = Spacing.touchTarget),
                    ) { Text("Download") }
                    // UpdateRequiredScreen passes null here, so only the banner offers a Later
                    // option.
                    if (onDismiss != null) {
                        TextButton(onClick = onDismiss) { Text("Later") }
                    }
                }
            }
            else -> {
                // Nothing to download in-app: just offer the download page.
                OutlinedButton(
                    onClick = { startSafely(context, store.downloadPageIntent()) },
                ) { Text("Open download page") }
            }
        }

        // The install-permission note appears only while downloading or once ready to install. In
        // the error, available and fallback states it is hidden even when needsInstallPermission
        // is true.
        if (update.needsInstallPermission && (update.downloading || update.readyToInstall)) {
            Text(
                "Android will ask you to allow LeadPulse to install updates. Allow it once.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/**
 * The full-screen gate shown when the server refuses this version. It offers
 * the same update path, plus a way to keep using the app without syncing.
 */
@Composable
fun UpdateRequiredScreen(
    update: AppUpdateUi,
    store: UpdatesStore,
    modifier: Modifier = Modifier,
) {
    // The status and navigation bar paddings sit before verticalScroll, so they stay fixed. The
    // horizontal and vertical padding comes after it and scrolls with the content, and the scroll
    // keeps the whole gate reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.gutter, vertical = Spacing.section),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Filled.SystemUpdate,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
            tint = BrandColors.teal,
        )
        Spacer(Modifier.height(Spacing.medium))
        Text(
            "Update required",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.small))
        Text(
            when {
                // When requiredVersion is known, the message prefers latestVersion as the version
                // to install and falls back to requiredVersion. For example, latestVersion null
                // and requiredVersion "2.3" gives "Install 2.3 to keep syncing."
                update.requiredVersion != null ->
                    "The server no longer accepts changes from version ${update.currentVersion}. " +
                        "Install ${update.latestVersion ?: update.requiredVersion} to keep syncing."
                else ->
                    "The server refused this version of LeadPulse (${update.currentVersion}). " +
                        "Install the latest version to keep syncing."
            },
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.small))
        Text(
            "Nothing on this phone is lost: the update installs over this one, and everything " +
                "waiting to sync goes up afterwards.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(Spacing.section))
        // With onDismiss null, the available state shows only Download; the separate text button
        // below is the way to leave without updating.
        UpdateActions(update, store, onDismiss = null)
        Spacer(Modifier.height(Spacing.medium))
        // Leaving the gate without updating goes through store.dismissGate(); what that changes is
        // decided by the store, not this screen.
        TextButton(onClick = { store.dismissGate() }) { Text("Use the app without syncing") }
        Text(
            "You can capture as usual. Nothing syncs until you update.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
