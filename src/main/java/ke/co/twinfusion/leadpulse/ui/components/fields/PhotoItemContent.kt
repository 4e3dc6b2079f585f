/*
 * Renders one cell of a lazy list of photo ids. It resolves the id to its media record through the
 * media map and passes that record to PhotoThumb, together with remove and retry callbacks bound
 * to actions.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ke.co.twinfusion.leadpulse.domain.form.FormField
import ke.co.twinfusion.leadpulse.domain.model.MediaItem

class PhotoItemContent(
    private val items: List<String>,
    private val media: Map<String, MediaItem>,
    private val actions: FieldActions,
    private val field: FormField,
) {
    /** Shows the thumbnail for the photo id at [index], with remove and retry wired to [actions]. */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
          // [index] must lie within items; an out-of-range index throws.
          val id: String = items[index]
          // An id with no entry in media gives null, and PhotoThumb is still called with it.
          val item: MediaItem? = media[id]
          // Each callback is remembered against its own captured values. Retry does not depend on
          // field, so a change of field alone rebuilds only the remove callback.
          PhotoThumb(
                    item = item,
                    onRemove = remember(actions, field, id) { RemoveMediaCallback(actions, field, id) },
                    onRetry = remember(actions, id) { RetryMediaCallback(actions, id) },
          )
    }
}
