package ke.co.twinfusion.leadpulse.ui.screens.sync

// Maps a list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key function may receive null.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
