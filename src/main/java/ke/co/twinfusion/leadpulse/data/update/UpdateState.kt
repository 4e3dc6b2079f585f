package ke.co.twinfusion.leadpulse.data.update

import ke.co.twinfusion.leadpulse.BuildConfig
import ke.co.twinfusion.leadpulse.data.remote.dto.AppReleaseDto

/**
 * @property currentVersion installed app version
 * @property release last known release row
 * @property refusedByServer the server refused to serve this install
 */
data class UpdateState(
    val currentVersion: String = BuildConfig.VERSION_NAME,
    val release: AppReleaseDto? = null,
    val checkedAt: Long? = null,
    val checking: Boolean = false,
    val checkError: String? = null,
    val refusedByServer: Boolean = false,
    val download: UpdateDownload = UpdateDownload.Idle,
) {
    /** The published version, trimmed, or null when nothing usable is published. */
    val latestVersion: String?
        get() = release?.latestVersion?.trim()?.takeIf { it.isNotEmpty() }

    /** The finished download while it is of the published version; a newer release leaves it stale. */
    val readyDownload: UpdateDownload.Ready?
        get() = (download as? UpdateDownload.Ready)?.takeIf { it.version == latestVersion }

    /** A newer public release exists. */
    val updateAvailable: Boolean
        get() = AppVersion.isNewer(candidate = latestVersion, current = currentVersion)

    /**
     * This build is below the release's minimum client version (see
     * [UpdateGate]); derived only from the stored release row.
     */
    val syncBlocked: Boolean
        get() = UpdateGate.required(
            currentVersion = currentVersion,
            minClientVersion = release?.minClientVersion,
            latestVersion = latestVersion,
        )

    /** Full forced-update block: [syncBlocked], or the server refused this install. */
    val updateRequired: Boolean
        get() = syncBlocked || refusedByServer
}
