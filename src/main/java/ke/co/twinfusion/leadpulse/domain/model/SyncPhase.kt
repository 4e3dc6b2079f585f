/*
 * Names the sync phases SyncState reports; PULLING through UPLOADING_MEDIA count as busy.
 */
package ke.co.twinfusion.leadpulse.domain.model

enum class SyncPhase { IDLE, PULLING, MERGING, PUSHING, UPLOADING_MEDIA, FAILED, OFFLINE }
