package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog

/**
 * Detects a device whose sync watermark has run ahead of its rows: it holds zero local forms while
 * the server reports some and a watermark is set. Recovery is done at most once per session.
 */
object StuckDeviceRecovery {

    /** A missing watermark counts as zero. */
    fun shouldRecover(probe: Probe): Boolean =
        !probe.alreadyRecoveredThisSession &&
            probe.localForms == 0 &&
            probe.serverForms > 0 &&
            (probe.watermark ?: 0L) > 0L

    /**
     * Whether asking the server for its form count is worth it: the local conditions of
     * [shouldRecover], checked before the server's answer is known.
     */
    fun isWorthProbing(localForms: Int, watermark: Long?, alreadyRecoveredThisSession: Boolean): Boolean =
        !alreadyRecoveredThisSession && localForms == 0 && (watermark ?: 0L) > 0L

    /** The local and server counts that [shouldRecover] decides on. */
    data class Probe(
        val localForms: Int,
        val serverForms: Int,
        /** The sync watermark. */
        val watermark: Long?,
        val alreadyRecoveredThisSession: Boolean,
    )

    /**
     * This only writes a warning, and the watermark may print as null. The reset and full pull it
     * describes are not performed here.
     */
    fun log(probe: Probe) = WireLog.warn(
        "sync: this device has 0 local forms but the server reports ${probe.serverForms} " +
            "(watermark=${probe.watermark}). Resetting the sync marker and pulling everything once — the marker had " +
            "run ahead of data that was never stored.",
    )
}
