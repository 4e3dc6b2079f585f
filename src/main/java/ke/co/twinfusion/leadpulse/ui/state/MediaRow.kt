package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.MediaUploadState

/** A media item with its upload state and optional lead reference. */
data class MediaRow(
    val key: String,
    val kind: String,
    val mime: String,
    val localPath: String? = null,
    val remoteUrl: String? = null,
    val thumbUrl: String? = null,
    val state: MediaUploadState = MediaUploadState.LOCAL,
    val sizeBytes: Long = 0,
    val takenAtMillis: Long? = null,
    val geo: GeoPoint? = null,
    val lastError: String? = null,
    val attempts: Int = 0,
    val leadKey: String? = null,
    val leadName: String? = null,
)
