/*
 * Turns a list index into an item key by passing the id at that index to key.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

class PhotoItemKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key(items[it]);
}
