/*
 * Wraps a call to mediaFieldTypesLambda5 as a (Composer, Int) -> Unit function value. The
 * constructor captures every argument except the composer and the changed value. Those two arrive
 * on each invoke and are passed last.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.model.MediaItem

/**
 * changedFlags and extraFlags are stored as given and forwarded unchanged. They are separate from
 * the changed value that invoke receives.
 */
class MediaFieldTypesExternalLambda5(
    private val field: FormField,
    private val state: FieldRenderState,
    private val map: Map<String, MediaItem>,
    private val flag: Boolean,
    private val index: Int,
    private val actions: FieldActions,
    private val modifier: Modifier,
    private val changedFlags: Int,
    private val extraFlags: Int,
) : Function2<Composer, Int, Unit> {
    /** Passes the captured arguments and the composer on to the field's body. */
    override fun invoke(composer: Composer, changed: Int) {
      // The call is positional, so the argument order must match mediaFieldTypesLambda5's
      // parameters exactly. Nothing would catch a swap among the Int values.
      mediaFieldTypesLambda5(
                field,
                state,
                map,
                flag,
                index,
                actions,
                modifier,
                changedFlags,
                extraFlags,
                composer,
                changed,
            )
    }
}
