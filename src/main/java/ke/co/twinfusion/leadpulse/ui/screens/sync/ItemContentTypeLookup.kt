package ke.co.twinfusion.leadpulse.ui.screens.sync

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; contentType may receive null items.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
