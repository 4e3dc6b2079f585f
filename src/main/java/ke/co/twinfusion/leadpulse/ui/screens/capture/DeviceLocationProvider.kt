package ke.co.twinfusion.leadpulse.ui.screens.capture

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.time.Instant
import ke.co.twinfusion.leadpulse.domain.form.FormLocationPort
import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.GeoSource
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Device-GPS [FormLocationPort].
 *
 * Strategy:
 *  - start(): instant paint from the last cached fix, then a raw GPS + network
 *    watch. State monotonically tightens - a worse fix never evicts a better one.
 *  - refresh(): one fresh fix (fused first, then the raw manager) - null
 *    without the permission; the current state is returned when no fix arrives.
 */
class DeviceLocationProvider(context: Context) : FormLocationPort {

    /**
     * Guards start and stop so the shared listener is registered at most once and removed only
     * after it was registered.
     */
    private var listening = false

    private val appContext = context.applicationContext

    private val state = MutableStateFlow<GeoPoint?>(null)

    private val manager: LocationManager?
        get() = ContextCompat.getSystemService(appContext, LocationManager::class.java)

    override fun observe(): Flow<GeoPoint?> = state.asStateFlow()

    override val hasPermission: Boolean
        get() = granted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(appContext, permission) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    override fun start() {
        // Without a LocationManager this returns before listening is set, so a later start can try
        // again.
        if (listening || !hasPermission) return
        val lm = manager ?: return
        listening = true
        // Cached fix first, for an instant pin (no battery spin-up).
        runCatching {
            // A smaller accuracy value is a tighter radius, so the more precise cached fix seeds
            // the state and replaces whatever it held.
            listOfNotNull(
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
            ).minByOrNull { it.accuracy }?.let { publish(it, keepBetterOnly = false) }
        }
        // GPS + network both, best-of.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            // Each provider is tried on its own, so a throw for GPS still leaves the network
            // request in place.
            runCatching {
                if (lm.isProviderEnabled(provider)) {
                    lm.requestLocationUpdates(provider, MIN_INTERVAL_MS, MIN_DISTANCE_M, listener)
                }
            }
        }
    }

    override fun stop() {
        if (!listening) return
        listening = false
        // One removeUpdates call drops the listener from both providers it was registered with.
        runCatching { manager?.removeUpdates(listener) }
    }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = publish(location)

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        override fun onProviderEnabled(provider: String) = Unit

        override fun onProviderDisabled(provider: String) = Unit
    }

    /**
     * One fresh fix: null when permission is missing; otherwise the current
     * state, updated with the fused fix or, failing that, the manager fix.
     */
    override suspend fun refresh(): GeoPoint? {
        if (!hasPermission) return null
        // Returns the published state rather than the raw fix, so the caller also gets the sticky
        // address.
        fusedFix()?.let { publish(it, keepBetterOnly = false); return state.value }
        managerFix()?.let { publish(it, keepBetterOnly = false) }
        return state.value
    }

    /** Fused getCurrentLocation fix, or null (timeout / error). */
    @SuppressLint("MissingPermission")
    private suspend fun fusedFix(): Location? = withTimeoutOrNull(FIX_TIMEOUT_MS) {
        // A timeout cancels this coroutine, and the isActive checks keep late or failing callbacks
        // from resuming it a second time.
        suspendCancellableCoroutine { continuation ->
            runCatching {
                val client = LocationServices.getFusedLocationProviderClient(appContext)
                val cancel = CancellationTokenSource()
                // The success value may be null, which resumes with null and falls through to the
                // manager fix.
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancel.token)
                    .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                    .addOnFailureListener { if (continuation.isActive) continuation.resume(null) }
                continuation.invokeOnCancellation { runCatching { cancel.cancel() } }
            }.onFailure { if (continuation.isActive) continuation.resume(null) }
        }
    }

    /** One-shot GPS/network fix, or the best cached fix if the engine stalls. */
    @SuppressLint("MissingPermission")
    private suspend fun managerFix(): Location? {
        val lm = manager ?: return null
        val fresh = withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                val oneShot = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        runCatching { lm.removeUpdates(this) }
                        if (continuation.isActive) continuation.resume(location)
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(p: String?, s: Int, e: Bundle?) = Unit
                    override fun onProviderEnabled(p: String) = Unit
                    override fun onProviderDisabled(p: String) = Unit
                }
                // One-shot: GPS + network, keep whichever answers
                val requested = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                    .any { p ->
                        runCatching {
                            // any() stops at the first provider that registers, so network is only
                            // requested when GPS is disabled or its request throws.
                            if (lm.isProviderEnabled(p)) {
                                // Zero interval and distance ask for the first update as soon as
                                // one exists.
                                lm.requestLocationUpdates(p, 0L, 0f, oneShot)
                                true
                            } else false
                        }.getOrDefault(false)
                    }
                // On timeout or caller cancellation this removes a listener that never fired.
                continuation.invokeOnCancellation { runCatching { lm.removeUpdates(oneShot) } }
                // neither provider enabled - resolve now so we don't sit in
                // the full FIX_TIMEOUT_MS on a guaranteed-dead listener
                if (!requested && continuation.isActive) continuation.resume(null)
            }
        }
        // Null here means a timeout or no enabled provider.
        if (fresh != null) return fresh
        // engine stalled - best cached fix, else null
        return runCatching {
            listOfNotNull(
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER),
                lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER),
            ).minByOrNull { it.accuracy }
        }.getOrNull()
    }

    /** Manual pick: state carrying the manual source. */
    override fun setManual(lat: Double, lng: Double, addressText: String?) {
        // Accuracy is null, so the next continuous fix always replaces a manual pick.
        state.value = GeoPoint(
            lat = lat,
            lng = lng,
            accuracy = null,
            source = GeoSource.MANUAL.wire,
            capturedAt = Instant.now().toString(),
            addressText = addressText,
        )
    }

    /**
     * With keepBetterOnly a fix is dropped only when both accuracies are known and the new one is
     * larger: current 10 m, new 25 m is dropped; new 8 m or unknown replaces it.
     */
    private fun publish(location: Location, keepBetterOnly: Boolean = true) {
        val current = state.value
        // A fix without accuracy is stored with null accuracy, which also disables the filter for
        // the next fix.
        val accuracy = location.takeIf { it.hasAccuracy() }?.accuracy?.toDouble()
        // continuous updates only ever tighten; `refresh` and the cached seed
        // publish unconditionally
        if (keepBetterOnly &&
            current?.accuracy != null && accuracy != null && accuracy > current.accuracy
        ) return
        // Any provider other than network, fused included, is recorded as GPS; a non-positive fix
        // time falls back to the wall clock.
        state.value = GeoPoint(
            lat = location.latitude,
            lng = location.longitude,
            accuracy = accuracy,
            altitude = location.takeIf { it.hasAltitude() }?.altitude,
            heading = location.takeIf { it.hasBearing() }?.bearing?.toDouble(),
            speed = location.takeIf { it.hasSpeed() }?.speed?.toDouble(),
            source = if (location.provider == LocationManager.NETWORK_PROVIDER) {
                GeoSource.NETWORK.wire
            } else {
                GeoSource.GPS.wire
            },
            capturedAt = Instant.ofEpochMilli(location.time.takeIf { it > 0 } ?: System.currentTimeMillis())
                .toString(),
            // sticky address - the last resolved address stays while fixes change
            addressText = current?.addressText,
        )
    }

    private companion object {
        /**
         * Continuous watch only: updates come no sooner than 5 s apart and after 5 m of movement.
         */
        const val MIN_DISTANCE_M = 5.0f
        const val MIN_INTERVAL_MS = 5_000L
        /**
         * Caps each of the fused and manager attempts, so refresh can wait up to 24 s in total.
         */
        const val FIX_TIMEOUT_MS = 12_000L
    }
}
