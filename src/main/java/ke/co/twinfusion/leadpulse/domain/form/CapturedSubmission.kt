package ke.co.twinfusion.leadpulse.domain.form

import ke.co.twinfusion.leadpulse.domain.model.GeoPoint
import ke.co.twinfusion.leadpulse.domain.model.Lead
import ke.co.twinfusion.leadpulse.domain.model.Submission
import kotlinx.serialization.json.JsonElement

/**
 * A completed capture: the [Lead] and [Submission] records it produced, plus the answers, mapped
 * core fields, location, consent, staged media and routing outcome that go with them.
 *
 * @param answers form answers keyed by field key.
 * @param core mapped lead column values keyed by target column.
 * @param geo where the capture happened, or null when no location is available.
 * @param consent the submitter's recorded consent.
 * @param mediaClientIds ids of media the captor staged for this capture.
 * @param routing the routing outcome, or null when none applied.
 * @param occurredAt when the capture happened on-device.
 */
data class CapturedSubmission(
    val clientId: String,
    val leadClientId: String,
    val formId: Long,
    val formVersion: Int,
    val lead: Lead,
    val submission: Submission,
    val answers: Map<String, JsonElement>,
    val core: Map<String, JsonElement>,
    val geo: GeoPoint?,
    val consent: Boolean,
    val mediaClientIds: List<String>,
    val routing: RoutingResult? = null,
    val occurredAt: String,
)
