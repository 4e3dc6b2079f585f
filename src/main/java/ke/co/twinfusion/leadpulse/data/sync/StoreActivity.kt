/*
 * Stores one activity by handing it straight to the merger's upsertActivity.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.domain.model.Activity

private suspend fun SyncMerger.storeActivity(activity: Activity) { upsertActivity(activity) }
