/*
 * Draws the inside of the stop button shown while a voice note is being recorded: a stop icon and
 * a label that carries the running time.
 */
package ke.co.twinfusion.leadpulse.ui.components.fields

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * [elapsedSeconds] is fixed when the object is built, so the label can only show a new time
 * through a new instance.
 */
internal class AudioFieldStopContent(
    private val elapsedSeconds: Int,
) {
    /** Content of the stop button while a recording runs; [scope] is the button's row. */
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(imageVector = Icons.Outlined.Stop, contentDescription = null,
                    modifier = Modifier.size(18.dp))
        // The seconds pass through formatElapsed before they are appended after the middle dot, so
        // that function alone decides how the time looks.
        Text(
          text = "Stop recording · ${formatElapsed(elapsedSeconds)}",
          modifier = Modifier.padding(start = 8.dp),
        )
    }
}
