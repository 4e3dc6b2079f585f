package ke.co.twinfusion.leadpulse.ui.state

/**
 * Sealed, so a when over the results must cover every outcome.
 */
sealed interface ClearDataResult {
    data object Cleared : ClearDataResult

    /** Clearing was blocked because pending mutations and media remain. */
    data class BlockedByPending(val mutations: Int, val media: Int) : ClearDataResult
}
