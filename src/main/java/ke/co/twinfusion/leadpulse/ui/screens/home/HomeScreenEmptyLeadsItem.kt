/*
 * Lazy list item for the empty state of the leads list. It shows an inbox icon, a title and a
 * message, and its action button fires the stored capture callback.
 */
package ke.co.twinfusion.leadpulse.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import ke.co.twinfusion.leadpulse.ui.components.EmptyState

internal class HomeScreenEmptyLeadsItem(
    private val onCapture: () -> Unit,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        EmptyState(icon=Icons.Filled.Inbox, title="No leads yet", message="Everything you capture in the field lands here, even before it reaches the server.", actionLabel="Capture a lead", onAction=onCapture)
    }
}
