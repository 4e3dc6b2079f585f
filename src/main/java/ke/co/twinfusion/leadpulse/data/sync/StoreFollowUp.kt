/*
 * Stores one follow-up by handing it straight to the merger's upsertFollowUp.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.domain.model.FollowUp

private suspend fun SyncMerger.storeFollowUp(up: FollowUp) { upsertFollowUp(up) }
