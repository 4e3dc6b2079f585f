/*
 * Adapts a per-item content-type function into a lookup by list index over a fixed item list.
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

private class ItemContentTypeAt(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
