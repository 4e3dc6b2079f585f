package ke.co.twinfusion.leadpulse.ui.nav

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onAllNodesWithText
import ke.co.twinfusion.leadpulse.AppTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OfflineBannerTest : AppTest() {

    private val banner = "Offline — everything you capture is saved on this device and synced later."

    /**
     * The phone's network comes or goes, as the platform reports it to the registered callbacks.
     * The app may register its callback a moment after the shell shows, so the news is repeated
     * until the banner follows it, or fails after 15 s.
     */
    private fun setOnline(online: Boolean) {
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, caps)
        val end = System.currentTimeMillis() + 15_000
        while (compose.onAllNodesWithText(banner).fetchSemanticsNodes().isNotEmpty() == online) {
            check(System.currentTimeMillis() < end) { "The offline banner did not follow the network (online: $online)" }
            shadowOf(connectivity).networkCallbacks.toList().forEach { if (online) it.onAvailable(network) else it.onLost(network) }
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    @Test
    fun theShellShowsTheOfflineBannerWhileTheNetworkIsLost() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")

        setOnline(false) // the banner shows
        setOnline(true) // and goes
    }
}
