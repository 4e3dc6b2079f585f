package ke.co.twinfusion.leadpulse.data.remote

import ke.co.twinfusion.leadpulse.BuildConfig
import kotlin.ranges.coerceAtMost

/**
 * Centralised API surface constants.
 *
 * Both base URLs carry the /api/v1/ version segment only — no workspace segment
 * in the path. Workspace selection is the X-Tenant header, not a URL path component.
 */
object ApiConfig {
    /** Production endpoint. */
    const val PRODUCTION = "https://api.example/api/v1/"

    /** Emulator-to-local convenience default. Android's emulator aliases
     *  the host's localhost as 10.0.2.2. */
    const val EMULATOR_LOCAL = "http://10.0.2.2/leadsmanagementsystem/api/v1/"

    /** [PRODUCTION], guaranteed to end with a slash. */
    val baseUrl: String
        get() = if (PRODUCTION.endsWith("/")) PRODUCTION else "$PRODUCTION/"

    /** User agent sent with API requests. */
    val userAgent: String
        get() = "LeadPulse-Android/${BuildConfig.VERSION_NAME}"

    /** The `Authorization` header the access-token interceptor sets. */
    const val HEADER_AUTHORIZATION = "Authorization"

    /** The `Authorization` scheme prefix ("Bearer <access_token>"). */
    const val BEARER_PREFIX = "Bearer "

    /** The `X-Tenant` header — the selected workspace's slug. */
    const val HEADER_TENANT = "X-Tenant"

    /** The `Retry-After` response header. */
    const val HEADER_RETRY_AFTER = "Retry-After"

    /** The ± clock-skew window, in seconds, tolerated between the device clock and the server clock. */
    const val CLOCK_SKEW_SECONDS: Long = 300

    // -------------------------------------------------------------------------
    // Upload / batch limits
    // -------------------------------------------------------------------------

    /** Maximum push payload size, in bytes (2 MB). */
    const val PUSH_MAX_BYTES: Int = 2 * 1024 * 1024

    /** Maximum mutations per `POST /sync/push` batch. */
    const val PUSH_MAX_MUTATIONS: Int = 200

    /** Maximum rows returned per `GET /sync/pull` page. */
    const val PULL_PAGE_LIMIT: Int = 500

    // -------------------------------------------------------------------------
    // Backoff policy
    // -------------------------------------------------------------------------

    /** Exponential backoff constants (2 s → 5 min). */
    object Backoff {
        /** Base delay, in milliseconds (2 s). */
        const val BASE_DELAY_MS: Long = 2_000L

        /** Ceiling for the exponential backoff, in milliseconds (5 min). */
        const val MAX_DELAY_MS: Long = 5 * 60_000L

        /** Maximum number of sync attempts. */
        const val MAX_ATTEMPTS: Int = 5

        /**
         * The wait before retry N, growing exponentially from [BASE_DELAY_MS] up to
         * [MAX_DELAY_MS]. A non-positive attempt falls back to [BASE_DELAY_MS].
         */
        fun delayFor(attempt: Int): Long {
            // Attempt zero or below returns 2,000 ms before shifting, because a Long shift uses
            // only the low six bits of its count, so -1 would shift by 63.
            if (attempt <= 0) return BASE_DELAY_MS
            // 2^attempt * base, capped at max; the shift is clamped so it can't overflow past zero unnoticed.
            val raw = BASE_DELAY_MS shl attempt.coerceAtMost(20)
            // The shift is clamped to 20, so raw is at most 2,000 × 2^20 ms. Anything outside
            // 1..MAX_DELAY_MS is pinned to the 300,000 ms ceiling. Examples: attempt 1 gives 4,000
            // ms, 5 gives 64,000 ms, 7 gives 256,000 ms, and 8 or more gives 300,000 ms.
            return if (raw in 1..MAX_DELAY_MS) raw else MAX_DELAY_MS
        }
    }

    // -------------------------------------------------------------------------
    // Endpoint paths
    // -------------------------------------------------------------------------

    object Path {
        // -- Auth ---------------------------------------------------------------
        const val LOGIN = "auth/login"
        /**
         * Paths carry no leading slash so they resolve under baseUrl's /api/v1/ segment. Under
         * standard URL resolution, a leading slash would resolve from the host root and drop that
         * segment.
         */
        const val FORGOT = "auth/forgot"
        const val REFRESH = "auth/refresh"
        const val LOGOUT = "auth/logout"
        const val ME = "auth/me"

        // -- Sync ---------------------------------------------------------------
        const val SYNC_PUSH = "sync/push"
        /**
         * Push batches sent to SYNC_PUSH are bounded by PUSH_MAX_MUTATIONS and PUSH_MAX_BYTES, and
         * pull pages by PULL_PAGE_LIMIT.
         */
        const val SYNC_PULL = "sync/pull"

        // -- Media --------------------------------------------------------------
        const val MEDIA_PRESIGN = "media/presign"
        const val MEDIA_CONFIRM = "media/confirm"
        /**
         * This is the bare collection path; media(uuid) appends an id segment to the same prefix.
         */
        const val MEDIA_MULTIPART = "media"

        // -- Devices ------------------------------------------------------------
        const val DEVICE_REGISTER = "devices/register"

        // -- Leads --------------------------------------------------------------
        const val LEADS = "leads"

        // -- Follow-ups ---------------------------------------------------------
        const val FOLLOW_UPS = "follow-ups"

        // -- Forms --------------------------------------------------------------
        const val FORMS = "forms"

        // -- Users / nearby search / metadata / notifications -------------------
        const val USERS = "users"
        const val META_VERSION = "meta/version"
        const val META_FEATURES = "meta/features"
        const val META_WORKSPACES = "meta/workspaces"
        const val META_APP = "meta/app"
        const val NOTIFICATIONS = "notifications"
        /**
         * This marks every notification at once, unlike notificationRead(id), which targets a
         * single one.
         */
        const val NOTIFICATIONS_READ_ALL = "notifications/read-all"
        const val LEADS_NEARBY = "leads/nearby"

        // -- Path-parameterised builders ----------------------------------------

        /** /leads/{uuid} */
        fun lead(uuid: String) = "leads/$uuid"

        /** /leads/{uuid}/assign */
        fun leadAssign(uuid: String) = "leads/$uuid/assign"

        /** /leads/{uuid}/stage */
        fun leadStage(uuid: String) = "leads/$uuid/stage"

        /** /leads/{uuid}/timeline */
        fun leadTimeline(uuid: String) = "leads/$uuid/timeline"

        /** /leads/{uuid}/activities */
        fun leadActivities(uuid: String) = "leads/$uuid/activities"

        /** /leads/{uuid}/interactions */
        fun leadInteractions(uuid: String) = "leads/$uuid/interactions"

        /** /activities/{uuid} */
        fun activity(uuid: String) = "activities/$uuid"

        /** /follow-ups/{uuid} */
        fun followUp(uuid: String) = "follow-ups/$uuid"

        /** /follow-ups/{uuid}/complete */
        fun followUpComplete(uuid: String) = "follow-ups/$uuid/complete"

        /** /follow-ups/{uuid}/reschedule */
        fun followUpReschedule(uuid: String) = "follow-ups/$uuid/reschedule"

        /** /forms/{id} */
        fun form(formId: Long) = "forms/$formId"

        /** /forms/{id}/submit */
        fun formSubmit(formId: Long) = "forms/$formId/submit"

        /** /media/{uuid} */
        fun media(uuid: String) = "media/$uuid"

        /** /notifications/{id}/read */
        fun notificationRead(id: Long) = "notifications/$id/read"
    }
}
