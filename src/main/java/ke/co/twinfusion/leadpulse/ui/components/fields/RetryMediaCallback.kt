/*
 * Zero-argument callback that asks actions to retry the captured media id; unlike removal, it
 * passes no field.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

internal class RetryMediaCallback(
    private val actions: FieldActions,
    private val id: String,
) : Function0<Unit> {
    override fun invoke() {
      actions.onRetryMedia(id)
    }
}
