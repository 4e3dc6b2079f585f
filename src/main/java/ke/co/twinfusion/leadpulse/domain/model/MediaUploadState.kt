package ke.co.twinfusion.leadpulse.domain.model

/** States of a local media upload. */
enum class MediaUploadState { LOCAL, PRESIGNED, UPLOADED, CONFIRMED, FAILED }
