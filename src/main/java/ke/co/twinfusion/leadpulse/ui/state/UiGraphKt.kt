@file:JvmName("UiGraphKt")

package ke.co.twinfusion.leadpulse.ui.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.Flow

/**
 * Compose access point for [UiGraph].
 */
val LocalUiGraph: ProvidableCompositionLocal<UiGraph> = staticCompositionLocalOf<UiGraph> {
  // There is no default graph, so reading this outside a provider throws. Because it is static, a
  // new value recomposes the whole provided subtree.
  error("UiGraph was not provided. Wrap the tree in AppReadyGate().")
}

/** Remember the [Flow] built by [factory], rebuilding it when any of [keys] changes. */
@Composable
fun <T> rememberFlow(vararg keys: Any?, factory: () -> Flow<T>): Flow<T> =
  remember(*keys) { factory() }
