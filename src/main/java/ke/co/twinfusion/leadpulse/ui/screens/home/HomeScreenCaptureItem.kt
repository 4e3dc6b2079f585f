/*
 * Lazy list item that renders the capture call-to-action, handing it the stored capture callback
 * unchanged.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenCaptureItem(
    private val onCapture: () -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        CaptureCallToAction(onCapture=onCapture)
    }
}
