package ke.co.twinfusion.leadpulse.ui.nav

/**
 * All navigation routes for the shell, with builders for the routes that take arguments.
 */
object Routes {
    // Top-level splash
    const val SPLASH = "splash"

    // Auth flow
    const val LOGIN = "auth/login"
    const val FORGOT = "auth/forgot"
    const val MFA = "auth/mfa"

    // Main shell tabs (bottom-nav destinations)
    const val HOME = "home"
    const val LEADS = "leads"
    const val CAPTURE = "capture"
    const val FOLLOW_UPS = "follow-ups"
    const val MORE = "more"

    // Sub-routes inside shell
    const val PROFILE = "profile"
    const val SYNC_STATUS = "sync"

    // Routes with arguments.
    const val LEAD_DETAIL = "leads/{leadKey}"
    const val LEAD_TIMELINE = "leads/{leadKey}/timeline"
    const val ACTIVITY_LOG = "leads/{leadKey}/log"
    const val FORM_FILL = "forms/{formId}/fill"
    const val FOLLOW_UP_DETAIL = "follow-ups/{followUpKey}"
    /**
     * The literal "day" segment gives this route three segments, which keeps it apart from
     * FOLLOW_UP_DETAIL's two.
     */
    const val FOLLOW_UP_DAY = "follow-ups/day/{epochDay}"

    /**
     * Each name must equal a brace placeholder in the patterns above, because arguments are looked
     * up by these names.
     */
    const val ARG_LEAD_KEY = "leadKey"
    const val ARG_FORM_ID = "formId"
    const val ARG_FOLLOW_UP_KEY = "followUpKey"
    const val ARG_EPOCH_DAY = "epochDay"

    /**
     * Keys are inserted unescaped. A key containing '/' adds a path segment and no longer matches
     * its pattern.
     */
    fun leadDetail(leadKey: String): String = "leads/$leadKey"
    fun leadTimeline(leadKey: String): String = "leads/$leadKey/timeline"
    fun activityLog(leadKey: String): String = "leads/$leadKey/log"
    fun formFill(
        formId: Long,
    ): String = "forms/$formId/fill"

    fun followUpDetail(followUpKey: String): String = "follow-ups/$followUpKey"
    /**
     * For example, followUpDay(19000) gives "follow-ups/day/19000".
     */
    fun followUpDay(epochDay: Long): String = "follow-ups/day/$epochDay"

    /**
     * Tab roots — the bottom-nav destinations.
     */
    val TAB_ROUTES: Set<String> = setOf(HOME, LEADS, CAPTURE, FOLLOW_UPS, MORE)
}
