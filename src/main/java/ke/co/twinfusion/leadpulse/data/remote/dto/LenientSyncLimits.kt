package ke.co.twinfusion.leadpulse.data.remote.dto

/** Class-level: lenient reading of the sync-pull `limits` block into [SyncLimitsDto]. */
object LenientSyncLimits : LenientObjectSerializer<SyncLimitsDto>(SyncLimitsDto.serializer())
