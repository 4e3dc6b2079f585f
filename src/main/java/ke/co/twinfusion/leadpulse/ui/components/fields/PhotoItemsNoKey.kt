/*
 * Returns null for every id, whatever the id's value.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

object `PhotoItemsNoKey` : Function1<String, Void?> {
    override fun invoke(item: String): Nothing? = null
}
