/*
 * Callable that dials the lead phone number of its row through ContactActions, using the context
 * it was built with.
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import android.content.Context

import ke.co.twinfusion.leadpulse.ui.components.ContactActions
import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

private class FollowUpDayScreenDial(
    private val context: Context,
    private val row: FollowUpRow
) : () -> Unit {
    override fun invoke() {
        ContactActions.dial(context, row.leadPhone)
    }

}
