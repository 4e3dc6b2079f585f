package ke.co.twinfusion.leadpulse.domain.model

/**
 * Which bucket of the follow-ups feed to list; [wire] is the value sent
 * to the server.
 */
enum class FollowUpScope(
    val wire: String,
) {
    /**
     * The enum name is uppercase and wire is lowercase, so always send wire, never name.
     */
    TODAY("today"),
    OVERDUE("overdue"),
    UPCOMING("upcoming"),
    DONE("done"),
}
