package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint

/**
 * Lightweight payload describing an activity entered in the UI. Pure value
 * object with no Android/Compose dependencies.
 */
data class ActivityDraft(
    val type: String,
    val outcome: String? = null,
    val subject: String? = null,
    val body: String? = null,
    val direction: String? = null,
    val durationMinutes: Int? = null,
    val occurredAtMillis: Long = System.currentTimeMillis(),
    val geo: GeoPoint? = null,
    val followUpKey: String? = null,
)
