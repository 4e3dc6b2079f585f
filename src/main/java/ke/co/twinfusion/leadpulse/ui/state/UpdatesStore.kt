package ke.co.twinfusion.leadpulse.ui.state

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-app update seam for the UI: a state flow the app observes plus intent-style actions.
 */
interface UpdatesStore {

  val state: StateFlow<AppUpdateUi>

  /** Check for an update now. */
  fun check(force: Boolean = false)

  /** Start downloading the update. */
  fun download()

  /** The intent that launches the installer, or null. */
  fun installIntent(): Intent?

  /** The intent that opens the release download page, or null. */
  fun downloadPageIntent(): Intent?

  /** Report that the install intent was launched. */
  fun installLaunched()

  /** Hide the current prompt. */
  fun dismiss()

  /** Dismiss the update gate. */
  fun dismissGate()

  /**
   * A do-nothing updates seam — there is never anything to check, download or install.
   */
  object None : UpdatesStore {
    // Nothing here ever writes this flow, so it always holds the default AppUpdateUi.
    override val state: StateFlow<AppUpdateUi> = MutableStateFlow(AppUpdateUi())
    // Every action is a no-op, even a forced check.
    override fun check(force: Boolean) {}
    override fun download() {}
    // Null tells callers there is no installer or download page to open.
    override fun installIntent(): Intent? = null
    override fun downloadPageIntent(): Intent? = null
    override fun installLaunched() {}
    override fun dismiss() {}
    override fun dismissGate() {}
  }
}
