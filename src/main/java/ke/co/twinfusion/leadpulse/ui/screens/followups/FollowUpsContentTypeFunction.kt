package ke.co.twinfusion.leadpulse.ui.screens.followups

/** Maps an item index to the content type of the item at that index. */
private class FollowUpsContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
