package ke.co.twinfusion.leadpulse.data.sync

/**
 * Counters for one media upload pass. [confirmed] counts files whose bytes are now on the node;
 * [failed] counts media rows whose upload failed this pass.
 */
data class MediaUploadStats(
    val attempted: Int = 0,
    val confirmed: Int = 0,
    val failed: Int = 0,
)
