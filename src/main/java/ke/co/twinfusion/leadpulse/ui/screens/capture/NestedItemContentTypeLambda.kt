/*
 * Adapts an item-based content-type function so it is looked up by list index.
 */
package ke.co.twinfusion.leadpulse.ui.screens.capture

class NestedItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
