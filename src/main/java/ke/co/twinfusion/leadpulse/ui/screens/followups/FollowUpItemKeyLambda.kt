/*
 * Turns a per-row key function into an index-based one by applying it to items[idx].
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

private class FollowUpItemKeyLambda(
    private val key: (FollowUpRow) -> Any,
    private val items: List<FollowUpRow>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
