package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.MediaItem
import kotlinx.coroutines.flow.Flow

/**
 * The media-attachment seam the form depends on. The upload state of each attachment is reported
 * asynchronously via [observe].
 */
interface FormMediaPort {

    /** Attach the media described by [request] and return the resulting [MediaItem]. */
    suspend fun attach(request: MediaAttachRequest): MediaItem

    /** A live map of `clientId → MediaItem` for every known attachment. */
    fun observe(): Flow<Map<String, MediaItem>>

    /** Remove the attachment with the given [clientId]. */
    suspend fun detach(clientId: String)

    /** Retry a failed upload. Default no-op. */
    suspend fun retry(clientId: String) {}
}
