package ke.co.twinfusion.leadpulse.domain.model

/** Where a queued outbox mutation stands on its way to the server. */
enum class MutationStatus { PENDING, IN_FLIGHT, APPLIED, CONFLICT, REJECTED, RETRYING }
