package ke.co.twinfusion.leadpulse.ui.screens.profile

/**
 * Private top-level, so only code in this file can use these stages.
 */
private enum class ClearStage { None, Confirm, Blocked, Done }
