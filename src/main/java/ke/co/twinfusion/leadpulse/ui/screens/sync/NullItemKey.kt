package ke.co.twinfusion.leadpulse.ui.screens.sync

// Default per-item function for lazy lists: yields no value for any item.
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so null items are accepted too.
     */
    override fun invoke(p1: Any?) = null
}
