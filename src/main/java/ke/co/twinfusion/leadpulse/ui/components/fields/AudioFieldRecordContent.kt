/*
 * Draws the inside of the voice-note record button: a microphone icon followed by a label whose
 * wording depends on whether the field already holds a recording.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ke.co.twinfusion.leadpulse.domain.model.MediaItem

/**
 * [item] is the field's current recording, or null when there is none; it is used only to choose
 * the label text.
 */
internal class AudioFieldRecordContent(
    private val item: MediaItem?,
) {
    /** Content of the record button; [scope] is the button's row. */
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
          imageVector = Icons.Outlined.Mic,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
        )
        // With a null item the label asks for a first voice note. Any non-null item, whatever its
        // state, switches the label to the record-again prompt.
        Text(
          text = if (item == null) "Record a voice note" else "Record again",
          modifier = Modifier.padding(start = 8.dp),
        )
    }
}
