/*
 * Converts the form definition to its entity, then upserts it as a one-item batch through the form
 * DAO.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.toEntity
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition

internal suspend fun SyncMerger.storeForm(form: FormDefinition) { db.formDao().upsertAll(listOf(form.toEntity())) }
