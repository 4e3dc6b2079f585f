package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/** A request to attach a locally captured media file. */
data class MediaAttachRequest(
    val localPath: String,
    val kind: String = "photo",
    val mime: String = "image/jpeg",
    val size: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val formFieldKey: String? = null,
    val leadRef: String? = null,
    val geo: GeoPoint? = null,
    val takenAt: String? = null,
)
