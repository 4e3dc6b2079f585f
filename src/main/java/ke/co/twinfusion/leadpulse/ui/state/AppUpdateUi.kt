/*
 * Holds one immutable snapshot of app-update state, from checking through download to install, and
 * derives which update prompt to show.
 */
package ke.co.twinfusion.leadpulse.ui.state

data class AppUpdateUi(
    val currentVersion: String = "",
    val latestVersion: String? = null,
    val available: Boolean = false,
    val required: Boolean = false,
    val requiredVersion: String? = null,
    val sizeBytes: Long? = null,
    val checking: Boolean = false,
    val checkedAtMillis: Long? = null,
    val checkMessage: String? = null,
    val downloading: Boolean = false,
    val progress: Float? = null,
    val readyToInstall: Boolean = false,
    val error: String? = null,
    val suggestBrowser: Boolean = false,
    val needsInstallPermission: Boolean = false,
    val dismissed: Boolean = false,
    val gateDismissed: Boolean = false,
    val installPending: Boolean = false,
) {
    /**
     * A required update never shows the banner, so showBanner and showGate are never both true.
     */
    val showBanner: Boolean get() = available && !dismissed && !required
    /**
     * This ignores available, so required alone can raise the gate until gateDismissed is set.
     */
    val showGate: Boolean get() = required && !gateDismissed
}
