/*
 * Turns a list index into a content type by passing the photo id stored at that index to
 * contentType.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

class PhotoItemContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    public override fun invoke(it: Int): Any? = contentType(items[it]);
}
