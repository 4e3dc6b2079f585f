/*
 * Turns a per-item content-type function into an index-based one by applying it to items[index].
 */
package ke.co.twinfusion.leadpulse.ui.screens.leads

class TimelineTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
