package ke.co.twinfusion.leadpulse.data.remote.dto

import android.util.Log

/**
 * Wire-level visibility sink for the decode layer.
 *
 * The default sink writes to the Android log and falls back to stdout when the
 * platform log is unavailable. An app can redirect it via [sink].
 */
object WireLog {
    internal const val TAG = "LeadPulse/wire"

    @JvmStatic
    @Volatile
    var sink: (String) -> Unit = { message ->
        // Prefer Log.w; if it is unavailable or throws, print to stdout instead.
        try {
            Log.w(TAG, message)
        } catch (e: Throwable) {
            // On a plain JVM, such as local unit tests, the android.util.Log stubs throw, so
            // messages still appear here.
            println("W/$TAG: $message")
        }
    }

    /**
     * Emit an advisory through the sink.
     */
    fun warn(message: String) {
        // Advisory only: a failing sink must never reach warn()'s caller.
        try {
            sink(message)
        } catch (_: Throwable) {
        }
    }

    /** Bound a received value for a log line (deterministic length, never the whole blob). */
    fun excerpt(raw: String, limit: Int = 400): String =
        if (raw.length > limit) raw.take(limit) + "…(+${raw.length - limit} chars)" else raw
}
