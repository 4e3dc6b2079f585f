/*
 * Callable that marks its row for rescheduling by writing it into the shared rescheduling state it
 * holds.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import androidx.compose.runtime.MutableState

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

private class FollowUpDayScreenReschedule(
    private val row: FollowUpRow,
    private val rescheduling: MutableState<FollowUpRow?>
) : () -> Unit {
    override fun invoke() {
        rescheduling.value = row

    }

}
