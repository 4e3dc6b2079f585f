/*
 * Single Compose activity that renders AppReadyGate inside the app theme, a full-screen Surface
 * and the capture dependency provider.
 */
package ke.co.twinfusion.leadpulse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.ui.screens.capture.ProvideCaptureDependencies
import ke.co.twinfusion.leadpulse.ui.theme.LeadPulseTheme

class MainActivity : ComponentActivity() {

    /**
     * The wiring read below is a lateinit set in LeadPulseApp.onCreate, which Android runs before
     * any activity starts, so it is already assigned here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The app-scoped wiring instance owned by the Application.
        val wiring = (application as LeadPulseApp).wiring
        setContent {
            LeadPulseTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Make the capture dependencies available to the app's content.
                    ProvideCaptureDependencies(dependencies = wiring.capture) {
                        // Composed inside the provider, so AppReadyGate and everything it composes
                        // can read wiring.capture.
                        AppReadyGate()
                    }
                }
            }
        }
    }
}
