package ke.co.twinfusion.leadpulse.data.update

/** State of the in-app APK download. */
sealed interface UpdateDownload {
    data object Idle : UpdateDownload
    /**
     * total is null when the size is unknown; bytes past total still clamp fraction to 1.
     */
    data class Running(val bytes: Long, val total: Long?) : UpdateDownload {
        /** 0..1, or null when the total size is unknown or not positive. */
        val fraction: Float?
            get() = total?.takeIf { it > 0 }?.let { (bytes.toFloat() / it).coerceIn(0f, 1f) }
    }
    data class Ready(val path: String, val version: String?) : UpdateDownload
    data class Failed(val message: String, val openInBrowser: Boolean) : UpdateDownload
}
