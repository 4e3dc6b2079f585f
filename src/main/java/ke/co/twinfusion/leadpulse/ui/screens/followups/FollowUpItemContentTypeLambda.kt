/*
 * Adapts a per-row content-type function to the index-based form a lazy list asks for by looking
 * up items[idx].
 */
package ke.co.twinfusion.leadpulse.ui.screens.followups

import ke.co.twinfusion.leadpulse.ui.state.FollowUpRow

private class FollowUpItemContentTypeLambda(
    private val contentType: (FollowUpRow) -> Any?,
    private val items: List<FollowUpRow>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
