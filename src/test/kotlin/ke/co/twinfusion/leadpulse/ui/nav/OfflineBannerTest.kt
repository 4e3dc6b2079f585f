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

    /** The phone's network comes or goes, as the platform reports it to the registered callbacks. */
    private fun setOnline(online: Boolean) {
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, caps)
        shadowOf(connectivity).networkCallbacks.forEach { if (online) it.onAvailable(network) else it.onLost(network) }
    }

    @Test
    fun theShellShowsTheOfflineBannerWhileTheNetworkIsLost() {
        signIn("amina@jua.test", "amina-pass-1")
        waitForText("Follow-ups")

        setOnline(false)
        waitForText(banner)

        setOnline(true)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(banner).fetchSemanticsNodes().isEmpty() }
    }
}
