/*
 * Fetches one pull page of up to 500 items, reading the cursor from a shared holder when the call
 * is made.
 */
package ke.co.twinfusion.leadpulse.data.sync

import kotlin.jvm.internal.Ref

private suspend fun pullPage(engine: SyncEngine, deviceId: String, since: Long?, cursor: Ref.ObjectRef<String?>) =
    engine.api.syncPull(deviceId, since = since, limit = 500, cursor = cursor.element)
