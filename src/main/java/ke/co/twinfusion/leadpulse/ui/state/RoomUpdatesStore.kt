package ke.co.twinfusion.leadpulse.ui.state

import android.content.Intent

import ke.co.twinfusion.leadpulse.data.update.UpdateChecker
import ke.co.twinfusion.leadpulse.data.update.UpdateDownload
import ke.co.twinfusion.leadpulse.data.update.UpdateState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * [UpdatesStore] backed by [UpdateChecker]: combines the checker's state with the sheet's local
 * hide/dismiss flags, and drives the download + install launches.
 */
class RoomUpdatesStore(
    private val checker: UpdateChecker,
    scope: CoroutineScope,
) : UpdatesStore {

    private val dismissed = MutableStateFlow(false)
    private val gateDismissed = MutableStateFlow(false)
    private val installPending = MutableStateFlow(false)

    override val state: StateFlow<AppUpdateUi> =
        combine(checker.state, dismissed, gateDismissed, installPending) { s, later, gateLater, pending ->
            s.toUi(later, gateLater).copy(installPending = pending)
        }
            .stateIn(scope, SharingStarted.Eagerly, checker.state.value.toUi(hidden = false, gateDismissed = false))

    /** Runs the release check in the background. */
    override fun check(force: Boolean) = checker.checkInBackground(force)

    override fun download() {
        checker.resetDownload()
        // Raise the waiting state immediately, before the download itself reports progress.
        installPending.value = true
        checker.downloadInBackground()
    }

    /** The system installer has been handed the APK — stop showing the waiting state. */
    override fun installLaunched() { installPending.value = false }

    /** "Later" — hides the prompt. */
    override fun dismiss() { dismissed.value = true }

    override fun dismissGate() { gateDismissed.value = true }

    /** Install Intent for the downloaded package. Null if the checker fails to build one. */
    override fun installIntent(): Intent? = runCatching { checker.installIntent() }.getOrNull()

    /** Browser fallback for the download. Null if the checker fails to build one. */
    override fun downloadPageIntent(): Intent? = runCatching { checker.downloadPageIntent() }.getOrNull()

    // The minimum client version is only surfaced while sync is blocked.
    private fun UpdateState.toUi(hidden: Boolean, gateDismissed: Boolean) = AppUpdateUi(
        currentVersion = currentVersion,
        latestVersion = latestVersion,
        available = updateAvailable,
        required = updateRequired,
        requiredVersion = release?.minClientVersion.takeIf { syncBlocked },
        sizeBytes = release?.sizeBytes,
        checking = checking,
        checkedAtMillis = checkedAt,
        checkMessage = checkError,
        downloading = download is UpdateDownload.Running,
        progress = (download as? UpdateDownload.Running)?.fraction,
        readyToInstall = readyDownload != null,
        error = (download as? UpdateDownload.Failed)?.message,
        suggestBrowser = (download as? UpdateDownload.Failed)?.openInBrowser ?: false,
        needsInstallPermission = runCatching { checker.needsInstallPermission() }.getOrDefault(false),
        dismissed = hidden,
        gateDismissed = gateDismissed,
    )
}
