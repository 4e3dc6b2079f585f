package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.OutboxRow

/**
 * Calls onOpenLead directly on the caller's thread, with no coroutine scope.
 */
internal class OpenLeadAction(
    private val row: OutboxRow,
    private val onOpenLead: (String) -> Unit,
) : () -> Unit {
    // Rows without a record key have no lead to open.
    override fun invoke() {
        row.recordKey?.let(onOpenLead)
    }
}
