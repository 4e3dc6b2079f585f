/*
 * Callable that passes its row's lead key to the open-lead callback, and does nothing when that
 * key is null.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

private class FollowUpDayScreenOpenLead(
    private val row: FollowUpRow,
    private val onOpenLead: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        row.leadKey?.let(onOpenLead)

    }

}
