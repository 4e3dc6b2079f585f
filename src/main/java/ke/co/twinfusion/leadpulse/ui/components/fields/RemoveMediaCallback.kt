/*
 * Zero-argument callback that asks actions to remove the captured media id from the captured
 * field. Its values are fixed at construction, so each photo needs its own instance.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import ke.co.twinfusion.leadpulse.domain.form.FormField

internal class RemoveMediaCallback(
    private val actions: FieldActions,
    private val field: FormField,
    private val id: String,
) : Function0<Unit> {
    override fun invoke() {
      actions.onRemoveMedia(field, id)
    }
}
