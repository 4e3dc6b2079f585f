/*
 * Gives every outbox row the same content type by always returning null.
 */
package ke.co.twinfusion.leadpulse.ui.screens.sync

import ke.co.twinfusion.leadpulse.ui.state.OutboxRow

private val OutboxNullContentType: (OutboxRow) -> Any? = { null }
