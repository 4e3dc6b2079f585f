/*
 * Pushes a batch of mutations in one request. The request carries the device id and the value of
 * Converters.nowIso() read at the moment of sending.
 */
package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.remote.dto.Mutation
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPushRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPushResponse

private suspend fun sendSlice(engine: SyncEngine, deviceId: String, it: List<Mutation>): SyncPushResponse =
    engine.api.syncPush(SyncPushRequest(deviceId, Converters.nowIso(), it))
