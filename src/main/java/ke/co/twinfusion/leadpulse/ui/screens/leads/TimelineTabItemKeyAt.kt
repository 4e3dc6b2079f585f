/*
 * Turns a per-item key function into an index-based one by applying it to items[index].
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

class TimelineTabItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }
}
