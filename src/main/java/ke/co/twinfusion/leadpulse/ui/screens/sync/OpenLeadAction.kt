/*
 * Click handler that opens a conflict's lead, and does nothing when the conflict has no record
 * key.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.ConflictRow

internal class OpenLeadAction(
    private val conflict: ConflictRow,
    private val onOpenLead: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        conflict.recordKey?.let(onOpenLead)
    }
}
