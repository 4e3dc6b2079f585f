package ke.co.twinfusion.leadpulse.ui.screens.sync

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same rule: the index must lie within items, or this throws.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
