package ke.co.twinfusion.leadpulse.domain.model

/**
 * Named client tables covered by sync.
 */
object SyncTable {
    const val FORMS = "forms"
    const val PIPELINES = "pipelines"
    const val STAGES = "stages"
    const val USERS = "users"
    const val TERRITORIES = "territories"
    const val LEADS = "leads"
    const val ACTIVITIES = "activities"
    const val FOLLOW_UPS = "follow_ups"
    const val MEDIA = "media"
    const val INTERACTIONS = "interactions"
    /**
     * Pushable but absent from PULL_ORDER, so submissions are never pulled.
     */
    const val SUBMISSIONS = "submissions"
    /**
     * Pulled but not in PUSHABLE, so the client never pushes notifications.
     */
    const val NOTIFICATIONS = "notifications"

    /** Pull order: referenced tables before the records that reference them. */
    val PULL_ORDER = listOf(
        FORMS, PIPELINES, STAGES, USERS, TERRITORIES,
        LEADS, ACTIVITIES, FOLLOW_UPS, MEDIA, INTERACTIONS, NOTIFICATIONS,
    )

    /** Tables the client may push. */
    val PUSHABLE = setOf(LEADS, ACTIVITIES, FOLLOW_UPS, MEDIA, SUBMISSIONS)
}
