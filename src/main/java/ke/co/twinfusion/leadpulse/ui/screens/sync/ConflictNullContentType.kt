package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.ConflictRow

/**
 * Content-type function for the conflict list that always returns
 * `null`, so every row shares one content type.
 */
private val ConflictNullContentType: (ConflictRow) -> Any? = { null }
