package ke.co.twinfusion.leadpulse.ui.screens.profile

/**
 * Internal top-level, so the profile screen and its pieces share these stages.
 */
internal enum class ClearStage { None, Confirm, Blocked, Done }
