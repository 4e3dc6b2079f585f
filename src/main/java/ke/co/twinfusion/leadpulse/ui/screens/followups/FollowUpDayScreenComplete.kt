/*
 * Callable that marks its row as the one being completed by writing it into the shared completing
 * state it was given.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import androidx.compose.runtime.MutableState

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

private class FollowUpDayScreenComplete(
    private val row: FollowUpRow,
    private val completing: MutableState<FollowUpRow?>
) : () -> Unit {
    override fun invoke() {
        completing.value = row

    }

}
