/*
 * Bundles the capture, media and location ports and the media controller that capture screens use.
 * A host can pass a bundle down the tree through a composition local. Screens resolve the provided
 * bundle, or fall back to a remembered default. That default pairs in-memory capture and media
 * ports with device-backed location and media capture.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ke.co.twinfusion.leadpulse.domain.form.FormCapturePort
import ke.co.twinfusion.leadpulse.domain.form.FormLocationPort
import ke.co.twinfusion.leadpulse.domain.form.FormMediaPort
import ke.co.twinfusion.leadpulse.domain.form.InMemoryFormCapturePort
import ke.co.twinfusion.leadpulse.domain.form.InMemoryFormMediaPort

data class CaptureDependencies(
    val capturePort: FormCapturePort,
    val mediaPort: FormMediaPort,
    val locationPort: FormLocationPort,
    val mediaController: MediaCaptureController,
)

/**
 * The null default lets rememberCaptureDependencies tell that no host supplied a bundle.
 */
val LocalCaptureDependencies = compositionLocalOf<CaptureDependencies?> { null }

@Composable
fun ProvideCaptureDependencies(
    dependencies: CaptureDependencies,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalCaptureDependencies provides dependencies,
        content = content,
    )
}

/** Resolve ports from composition local when provided by host composition, or remembered defaults. */
@Composable
fun rememberCaptureDependencies(): CaptureDependencies =
    LocalCaptureDependencies.current ?: rememberDefaultCaptureDependencies()

/** In-memory capture and media ports with device location and media capture, remembered per application context. */
@Composable
fun rememberDefaultCaptureDependencies(): CaptureDependencies {
    val appContext: Context = LocalContext.current.applicationContext
    // Keyed on the application context, so one bundle, including its in-memory ports, is reused
    // across recompositions and rebuilt only when that context changes.
    return remember(appContext) {
        CaptureDependencies(
            capturePort = InMemoryFormCapturePort(),
            mediaPort = InMemoryFormMediaPort(),
            locationPort = DeviceLocationProvider(appContext),
            mediaController = MediaCaptureController(appContext),
        )
    }
}
