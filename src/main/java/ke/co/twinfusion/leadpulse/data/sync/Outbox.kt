package ke.co.twinfusion.leadpulse.data.sync

import java.util.UUID
import ke.co.twinfusion.leadpulse.data.local.Converters
import ke.co.twinfusion.leadpulse.data.local.LeadPulseDatabase
import ke.co.twinfusion.leadpulse.data.local.entity.MutationQueueEntity
import ke.co.twinfusion.leadpulse.data.remote.dto.Mutation
import ke.co.twinfusion.leadpulse.domain.model.MutationAction
import ke.co.twinfusion.leadpulse.domain.model.MutationStatus
import ke.co.twinfusion.leadpulse.domain.model.SyncTable
import kotlinx.serialization.json.JsonObject

/**
 * The outbox: validates pushable tables, assigns mutation ids, queues mutations and turns queued
 * rows into wire mutations.
 */
class Outbox(private val db: LeadPulseDatabase) {

    /**
     * This is a getter, so every use asks db for the DAO and no reference is kept in a field.
     */
    private val dao get() = db.mutationQueueDao()

    /**
     * Enqueue a mutation. Returns the mutation id.
     */
    suspend fun enqueue(
        table: String,
        action: MutationAction,
        recordLocalId: String,
        payload: JsonObject,
        recordUuid: String? = null,
        clientId: String? = null,
        baseUpdatedAt: String? = null,
        timestampIso: String = Converters.nowIso(),
    ): String {
        // Both checks throw IllegalArgumentException before an id is made or a row is written, so
        // a rejected call leaves the queue untouched.
        require(table in SyncTable.PUSHABLE) { "$table is not pushable. Only ${SyncTable.PUSHABLE} ride sync/push." }
        // `complete` is valid only for follow_ups; fail fast instead of queueing an impossible mutation.
        require(!(action == MutationAction.COMPLETE && table != "follow_ups")) {
            "The 'complete' action is only valid for follow_ups (docs/API.md)."
        }

        // The id is made here and returned, so the caller holds the same id that the stored row
        // carries.
        val mutationId = newMutationId()
        dao.enqueue(
            MutationQueueEntity(
                mutationId = mutationId,
                table = table,
                action = action.wire,
                recordUuid = recordUuid,
                clientId = clientId,
                recordLocalId = recordLocalId,
                payloadJson = Converters.json.encodeToString(JsonObject.serializer(), payload),
                baseUpdatedAt = baseUpdatedAt,
                timestampIso = timestampIso,
                state = MutationStatus.PENDING,
            ),
        )
        return mutationId
    }

    /** Decode the payload, resolve references, then produce the wire mutation. */
    suspend fun toWireMutation(
        entity: MutationQueueEntity,
        resolver: suspend (String) -> String?,
    ): Mutation {
        // A corrupt stored payload decodes to an empty object, so the mutation is still built and
        // sent with an empty payload instead of throwing.
        val payload = decodePayload(entity.payloadJson)
        val resolved = resolveRefs(payload, resolver)
        return Mutation(
            mutationId = entity.mutationId,
            action = entity.action,
            table = entity.table,
            clientId = entity.clientId,
            uuid = entity.recordUuid,
            data = resolved,
            baseUpdatedAt = entity.baseUpdatedAt,
            timestamp = entity.timestampIso,
        )
    }

    /**
     * Resolve local-id references in [payload] through [resolver]. The walk itself lives in
     * [ConflictResolver].
     */
    suspend fun resolveRefs(
        payload: JsonObject,
        resolver: suspend (String) -> String?,
    ): JsonObject = ConflictResolver.resolveRefs(payload, resolver)

    suspend fun pendingCount(): Int = dao.pendingCount()

    /**
     * Mutation ids are "m-" plus a 36-character UUID, 38 characters in all. Client ids keep the
     * first 16 hex digits of a UUID with its dashes removed, so prefix "lead" gives "temp_lead_"
     * followed by 16 hex digits.
     */
    companion object {
        /** Unique per mutation, chosen by the client. */
        fun newMutationId(): String = "m-" + UUID.randomUUID().toString()

        /** A `temp_*` client id for a net-new record. */
        fun newClientId(prefix: String): String =
            "temp_" + prefix + "_" + UUID.randomUUID().toString().replace("-", "").take(16)

        /**
         * Decode the stored payload. Defensive: a corrupt row decodes to an empty object instead of
         * throwing.
         */
        fun decodePayload(raw: String): JsonObject =
            runCatching { Converters.json.decodeFromString(JsonObject.serializer(), raw) }
                .getOrDefault(JsonObject(emptyMap()))
    }
}
