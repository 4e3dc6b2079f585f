package ke.co.twinfusion.leadpulse.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import ke.co.twinfusion.leadpulse.BuildConfig
import ke.co.twinfusion.leadpulse.data.remote.ApiClient
import ke.co.twinfusion.leadpulse.data.remote.ApiException
import ke.co.twinfusion.leadpulse.data.remote.dto.AppReleaseDto
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Checks the server for a newer release of this app, downloads and verifies the
 * advertised package, and hands it to the system installer.
 *
 * Every check failure leaves the app untouched: the error is recorded in the
 * state for display and nothing else changes. The last fetched release, the
 * time of that check and the server's verdict on this build are persisted so
 * the state survives a restart.
 */
class UpdateChecker(
    context: Context,
    /** Re-resolved per call so switching the active brand needs no restart. */
    private val api: () -> ApiClient,
) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Serialises checks so a refresh can never interleave with an in-flight one. */
    private val checkLock = Mutex()

    /** Serialises downloads so two callers never write the same `.part` file. */
    private val downloadLock = Mutex()

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
    }

    private val _state = MutableStateFlow(restore())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Kick off a background check if one is due. Never throws; never blocks UI.
     */
    fun checkInBackground(force: Boolean = false) {
        scope.launch {
            // Housekeeping first and unconditionally: a check that fails
            // (server down) must not block local cleanup.
            runCatching { cleanUpOldDownloads() }
            runCatching { check(force) }
        }
    }

    /** Fetch the current release and reconcile the update state. */
    suspend fun check(force: Boolean = false): UpdateState = checkLock.withLock {
        val now = System.currentTimeMillis()
        val last = _state.value.checkedAt
        if (!force && last != null && (now - last) in 0 until MIN_CHECK_INTERVAL_MS) {
            return@withLock _state.value
        }

        _state.update { it.copy(checking = true, checkError = null) }
        try {
            val release = api().metaApp()
            prefs.edit()
                .putString(KEY_RELEASE, json.encodeToString(AppReleaseDto.serializer(), release))
                .putLong(KEY_CHECKED_AT, now)
                .apply()
            _state.update { it.copy(release = release, checkedAt = now, checking = false, checkError = null) }
            explainGate(_state.value)
        } catch (e: CancellationException) {
            _state.update { it.copy(checking = false) }
            throw e
        } catch (e: Exception) {
            // Keep the last-known release so a transient failure never erases a
            // known update; only record the reason.
            val reason = when (e) {
                is ApiException.NotFound -> "This server does not publish app updates yet."
                is ApiException.Network  -> "Could not reach the server to check for updates."
                else                     -> "Could not check for updates: ${e.message}"
            }
            _state.update { it.copy(checking = false, checkError = reason) }
        }
        _state.value
    }

    /** The minimum client version that blocks sync, or null when sync is not blocked. */
    fun syncGate(): String? =
        _state.value.takeIf { it.syncBlocked }?.release?.minClientVersion

    /** Record whether the server refused this build, persisting only a change. */
    fun onServerVerdict(refusedThisBuild: Boolean) {
        if (_state.value.refusedByServer == refusedThisBuild) return
        prefs.edit().putBoolean(KEY_REFUSED, refusedThisBuild).apply()
        _state.update { it.copy(refusedByServer = refusedThisBuild) }
    }

    /**
     * If the just-fetched release demands a minimum client newer than this build
     * but sync is not blocked by it, say so in the log.
     */
    private fun explainGate(state: UpdateState) {
        val min = state.release?.minClientVersion ?: return
        if (AppVersion.isNewer(min, state.currentVersion) && !state.syncBlocked) {
            Log.w(
                TAG,
                "server asks for $min (offers ${state.latestVersion}); not honoured — " +
                    "a minimum it cannot supply, or from another major series, fails open",
            )
        }
    }

    // ---------------------------------------------------------------------
    // Download sequencing.
    //
    // Two entry points:
    //  - downloadInBackground(): fire-and-forget.
    //  - download(): returns the verified file.
    // ---------------------------------------------------------------------

    /** Start fetching the currently-advertised release, if there is one and we
     *  have not already got it. Safe to call repeatedly and off the main thread. */
    fun downloadInBackground() {
        scope.launch { runCatching { download() } }
    }

    /**
     * Download, verify and stage the currently-advertised release for install.
     * Returns the verified file (or the already-verified one if a download
     * already finished), null on failure — the failure is recorded in
     * [UpdateState.download].
     *
     * A second caller while one is running waits for it and then gets its result.
     */
    suspend fun download(): File? = withContext(Dispatchers.IO) {
        downloadLock.withLock {
            val known = _state.value
            known.readyDownload?.let { ready ->
                val done = File(ready.path)
                if (done.isFile) return@withLock done
            }

            val release = known.release
            val url = release?.downloadUrl?.trim()
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            val version = known.latestVersion
            if (release == null || url == null || version == null || !known.updateAvailable) {
                return@withLock fail(
                    "There is no update to download here.",
                    openInBrowser = true,
                )
            }
            val dir = updatesDir()
                ?: return@withLock fail(
                    "There is nowhere on this phone to save the update.",
                    openInBrowser = true,
                )
            val file = File(dir, "leadpulse-$version.apk")
            val part = File(dir, "leadpulse-$version.apk.part")

            try {
                _state.update {
                    it.copy(download = UpdateDownload.Running(bytes = 0, total = release.sizeBytes))
                }
                val hash = fetch(url, into = part, expectedSize = release.sizeBytes)

                val expected = release.sha256?.trim()?.lowercase()?.takeIf { it.matches(SHA256_HEX) }
                if (expected != null && expected != hash) {
                    part.delete()
                    return@withLock fail(
                        "The download was damaged on the way (its checksum does not match). " +
                            "Opening the download page instead.",
                        openInBrowser = true,
                    )
                }
                verifyArchive(part)?.let { reason ->
                    part.delete()
                    return@withLock fail(reason, openInBrowser = true)
                }

                file.delete()
                if (!part.renameTo(file)) {
                    // Rename can fail on some storage layouts; fall back to a copy.
                    part.copyTo(file, overwrite = true)
                    part.delete()
                }
                _state.update {
                    it.copy(download = UpdateDownload.Ready(path = file.absolutePath, version = version))
                }
                file
            } catch (e: CancellationException) {
                part.delete()
                _state.update { it.copy(download = UpdateDownload.Idle) }
                throw e
            } catch (e: Exception) {
                part.delete()
                fail("Could not download the update: ${e.message ?: e::class.simpleName}", openInBrowser = false)
            }
        }
    }

    /**
     * Stream [url] into [into], reporting progress at most every
     * [PROGRESS_EVERY_MS], and return the SHA-256 of the bytes written as hex.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private suspend fun fetch(url: String, into: File, expectedSize: Long?): String {
        val hasher = MessageDigest.getInstance("SHA-256")
        val request = Request.Builder()
            .url(url)
            .header("Accept", "$APK_MIME, application/octet-stream, */*")
            .build()
        api().rawHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("the server answered HTTP ${response.code}")
            val body = response.body ?: throw IOException("the download came back empty")
            val total = body.contentLength().takeIf { it > 0 } ?: expectedSize

            val buffer = ByteArray(BUFFER_BYTES)
            var done = 0L
            var lastReport = 0L
            body.byteStream().use { wire ->
                FileOutputStream(into).use { disk ->
                    while (true) {
                        val read = wire.read(buffer)
                        if (read < 0) break
                        disk.write(buffer, 0, read)
                        hasher.update(buffer, 0, read)
                        done += read
                        val now = System.currentTimeMillis()
                        if (now - lastReport >= PROGRESS_EVERY_MS) {
                            // Stop promptly if the download was cancelled.
                            coroutineContext.ensureActive()
                            _state.update {
                                it.copy(download = UpdateDownload.Running(bytes = done, total = total))
                            }
                            lastReport = now
                        }
                    }
                }
            }
        }
        return hasher.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Does the finished file read as an APK for the app this build is, carrying
     * a version code newer than it? Returns a human-readable reason to refuse
     * it, or null when it looks right.
     */
    @Suppress("DEPRECATION") // versionCode is deprecated from API 28
    private fun verifyArchive(file: File): String? {
        val info = runCatching {
            appContext.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }.getOrNull()
            ?: return "The downloaded file is not a valid Android app."

        val expectedPackage = BuildConfig.APPLICATION_ID.removeSuffix(DEBUG_SUFFIX)
        if (info.packageName != expectedPackage) {
            return "The downloaded file is a different app (${info.packageName})."
        }

        // Only a non-debug build compares version codes.
        if (BuildConfig.APPLICATION_ID == expectedPackage) {
            val arrived = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else info.versionCode.toLong()
            if (arrived <= BuildConfig.VERSION_CODE) {
                return "The downloaded file (build $arrived) is not newer than this one."
            }
        }
        return null
    }

    private fun fail(message: String, openInBrowser: Boolean): File? {
        Log.w(TAG, "update download failed: $message")
        _state.update { it.copy(download = UpdateDownload.Failed(message, openInBrowser)) }
        return null
    }

    /** Forget a recorded failure so a download can be tried again. */
    fun resetDownload() {
        if (_state.value.download is UpdateDownload.Failed) {
            _state.update { it.copy(download = UpdateDownload.Idle) }
        }
    }

    // ---------------------------------------------------------------------
    // Installing the downloaded file.
    // ---------------------------------------------------------------------

    /** Hand a downloaded file to the system installer through a content:// URI
     *  with read permission granted. Null if there is nothing downloaded to
     *  install. */
    fun installIntent(): Intent? {
        val ready = _state.value.download as? UpdateDownload.Ready ?: return null
        val file = File(ready.path).takeIf { it.isFile } ?: return null
        val uri = FileProvider.getUriForFile(appContext, "${BuildConfig.APPLICATION_ID}.fileprovider", file)
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** True if this app may not install packages yet. Always false on pre-O. */
    fun needsInstallPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !appContext.packageManager.canRequestPackageInstalls()

    // ---------------------------------------------------------------------
    // Installing via the system browser.
    // ---------------------------------------------------------------------

    /** An ACTION_VIEW for [downloadPageUrl]. */
    fun downloadPageIntent(): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(downloadPageUrl())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The page to open for fetching the update in a browser: the release's
     *  landing page, else its download URL, else a page derived from the API
     *  base, else [DEFAULT_LANDING]. */
    fun downloadPageUrl(): String {
        val release = _state.value.release
        release?.landingUrl?.takeIf { it.startsWith("http") }?.let { return it }
        val local = release?.downloadUrl?.takeIf { it.startsWith("http") }
            ?: runCatching { api().base.resolve("../../get-app")?.toString() }.getOrNull()
        return local ?: DEFAULT_LANDING
    }

    /**
     * Where APKs are staged — app-specific external storage, or the cache
     * directory when that is unavailable. Null if the directory cannot be made.
     */
    private fun updatesDir(): File? {
        val base = appContext.getExternalFilesDir(null) ?: appContext.cacheDir
        return File(base, UPDATES_DIR).apply { mkdirs() }.takeIf { it.isDirectory }
    }

    /**
     * Delete staged files this build no longer needs: anything not newer than
     * the running build, and any working file left behind by a killed download.
     */
    private fun cleanUpOldDownloads() {
        if (!downloadLock.tryLock()) return // a download owns the directory
        try {
            val dir = updatesDir() ?: return
            val current = _state.value.currentVersion
            dir.listFiles()?.forEach { file ->
                val version = file.name.removePrefix("leadpulse-").substringBefore(".apk")
                val superseded = file.name.endsWith(".part") || !AppVersion.isNewer(version, current)
                if (superseded) file.delete()
            }
        } finally {
            downloadLock.unlock()
        }
    }

    // ---------------------------------------------------------------------
    // Persistence.
    // ---------------------------------------------------------------------

    private fun restore(): UpdateState {
        val release = prefs.getString(KEY_RELEASE, null)?.let {
            runCatching { json.decodeFromString(AppReleaseDto.serializer(), it) }.getOrNull()
        }
        val checkedAt = prefs.getLong(KEY_CHECKED_AT, 0L).takeIf { it > 0 }
        val refused = prefs.getBoolean(KEY_REFUSED, false)
        val base = UpdateState(release = release, checkedAt = checkedAt, refusedByServer = refused)

        // A previous run may already have fetched this exact version — recover it
        // so it can be installed without downloading it again.
        val version = base.latestVersion ?: return base
        if (!base.updateAvailable) return base
        val staged = runCatching {
            val dir = File(appContext.getExternalFilesDir(null) ?: appContext.cacheDir, UPDATES_DIR)
            File(dir, "leadpulse-$version.apk").takeIf { it.isFile }
        }.getOrNull()
            ?: return base
        return base.copy(download = UpdateDownload.Ready(path = staged.absolutePath, version = version))
    }

    companion object {
        private const val TAG = "UpdateChecker"

        /**
         * The fallback download page when neither the release nor the API base
         * yields one.
         */
        private const val DEFAULT_LANDING = "https://updates.example/get-app"

        /** Minimum gap between non-forced checks. */
        const val MIN_CHECK_INTERVAL_MS = 10 * 60_000L

        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

        private const val BUFFER_BYTES = 64 * 1024
        private const val PROGRESS_EVERY_MS = 250L
        private const val UPDATES_DIR = "updates"
        private const val APK_MIME = "application/vnd.android.package-archive"

        /** The debug build's application-id suffix, stripped from
         *  [BuildConfig.APPLICATION_ID] before matching a downloaded package name. */
        private const val DEBUG_SUFFIX = ".debug"

        private const val PREFS = "leadpulse.updates"
        private const val KEY_RELEASE = "release_json"
        private const val KEY_CHECKED_AT = "checked_at"
        private const val KEY_REFUSED = "server_refused_build"
    }
}
