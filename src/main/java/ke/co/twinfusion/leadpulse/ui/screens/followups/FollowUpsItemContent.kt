/*
 * Renders one row of a lazy list as a FollowUpCard by casting the indexed item to FollowUpRow and
 * building the card's four callbacks through helper actions. The completing and rescheduling
 * states are passed to the helpers for the complete and reschedule actions.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ke.co.twinfusion.leadpulse.ui.components.FollowUpCard
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

/** Renders the follow-up card for the item at the given index. */
private class FollowUpsItemContent(
    private val items: List<Any>,
    private val onOpenLead: (FollowUpRow) -> Unit,
    private val context: Context,
    private val completing: MutableState<String?>,
    private val rescheduling: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, and the item there must be a FollowUpRow, or the cast
        // throws.
        val row = items[index] as FollowUpRow
        // Each callback is cached and rebuilt only when its remember keys change, such as onCall
        // when context or row changes.
        FollowUpCard(
            followUp = row,
            onOpenLead = remember(row, onOpenLead) { followUpOpenLeadAction(row, onOpenLead) },
            onComplete = remember(row) { followUpCompleteAction(row, completing) },
            onReschedule = remember(row) { followUpRescheduleAction(row, rescheduling) },
            onCall = remember(context, row) { followUpContactAction(context, row) },
        )
    }
}
