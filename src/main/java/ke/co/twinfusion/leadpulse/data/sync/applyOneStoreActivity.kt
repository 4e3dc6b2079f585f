/*
 * Passes one activity JSON object to the engine to store.
 */
package ke.co.twinfusion.leadpulse.data.sync

import kotlinx.serialization.json.JsonObject

private suspend fun applyOneStoreActivity(engine: SyncEngine, activity: JsonObject) {
    engine.storeActivityJson(activity)
}
