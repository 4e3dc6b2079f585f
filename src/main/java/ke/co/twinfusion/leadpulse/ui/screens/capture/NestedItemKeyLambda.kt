/*
 * Maps a list index to the key of the item there.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

class NestedItemKeyLambda(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
