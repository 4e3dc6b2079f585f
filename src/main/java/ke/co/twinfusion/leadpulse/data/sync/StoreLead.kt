/*
 * Stores one lead by handing it straight to the merger's upsertLead.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.domain.model.Lead

private suspend fun SyncMerger.storeLead(lead: Lead) { upsertLead(lead) }
