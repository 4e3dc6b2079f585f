package ke.co.twinfusion.leadpulse.ui.components.fields

import ke.co.twinfusion.leadpulse.domain.form.FieldOption
import ke.co.twinfusion.leadpulse.domain.form.OptionsSource
import ke.co.twinfusion.leadpulse.domain.model.MediaItem

/** Read-only context a field needs to render itself (media, dynamic options, location and recording state). */
data class FieldEnvironment(
    val media: Map<String, MediaItem> = emptyMap(),
    val dynamicOptions: (OptionsSource) -> List<FieldOption> = { emptyList() },
    val capturingLocation: Boolean = false,
    val allowManualPin: Boolean = true,
    val recordingAudio: Boolean = false,
    val recordingSeconds: Int = 0,
)
