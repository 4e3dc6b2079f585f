/*
 * A key function that ignores its item and always returns null.
 */
package ke.co.twinfusion.leadpulse.ui.screens.auth

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
