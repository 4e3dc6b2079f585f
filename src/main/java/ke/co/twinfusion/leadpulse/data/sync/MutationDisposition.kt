/*
 * Five possible outcomes for handling one mutation.
 */
package ke.co.twinfusion.leadpulse.data.sync

enum class MutationDisposition {
    REMOVE,
    REMOVE_WITH_CONFLICT,
    REJECT_PERMANENTLY,
    ALREADY_ACCEPTED,
    RETRY
}
