package ke.co.twinfusion.leadpulse.data.remote.dto

/** Class-level: lenient reading of the sync-pull `data` block into [SyncPullData]. */
object LenientSyncPullData : LenientObjectSerializer<SyncPullData>(SyncPullData.serializer())
