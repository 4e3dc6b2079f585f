/*
 * Turns a per-item key function into a lookup by list index, reading items[index].
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

private class ItemKeyAt(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
