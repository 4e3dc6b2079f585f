package ke.co.twinfusion.leadpulse.data.sync

import ke.co.twinfusion.leadpulse.data.remote.dto.MutationResult
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Pure policy for reconciling a batch of [MutationResult]s with the local outbox and local data.
 *
 *  - the client-minted `public_uuid` is the identity; it is never regenerated to resolve a conflict;
 *  - refs travel as uuid refs (`*_ref` strings resolved to `*_uuid`); a resolved ref is replaced,
 *    never kept alongside its resolved key.
 */
object ConflictResolver {

    /** Retry budget for a mutation refused with `dependency_pending` (its referent is not yet there). */
    const val MAX_DEPENDENCY_WAITS = 100

    /** Retry budget for a mutation refused with any other (or no) code. */
    const val MAX_SERVER_REFUSALS = 10

    /** The disposition for ONE canonical mutation result. */
    fun decide(result: MutationResult): MutationDisposition = when {
        // The checks run in order, so a result that sets several flags gets the first matching
        // disposition. An applied result is removed even if it is also flagged as a conflict.
        result.isApplied -> MutationDisposition.REMOVE
        result.isConflict -> MutationDisposition.REMOVE_WITH_CONFLICT
        // A duplicate among the same batch: the canonical record was already accepted.
        result.isDuplicateInBatch -> MutationDisposition.ALREADY_ACCEPTED
        // The server rejected this mutation outright; it will not succeed on retry.
        result.isPermanentRejection -> MutationDisposition.REJECT_PERMANENTLY
        else -> MutationDisposition.RETRY
    }

    /**
     * Has this action spent its server-refusal retry budget? [previousRefusals] is the number of
     * refusals already counted; this refusal makes one more.
     *
     * [code] is the server's refusal code: `dependency_pending` gets the larger
     * [MAX_DEPENDENCY_WAITS] budget; any other code (or none) gets [MAX_SERVER_REFUSALS].
     */
    fun refusalsExhausted(previousRefusals: Int, code: String? = null): Boolean =
        previousRefusals + 1 >= refusalCap(code)

    /** The retry budget for a refusal, selected by the server's [code] (see [refusalsExhausted]). */
    fun refusalCap(code: String?): Int =
        if (code == "dependency_pending") MAX_DEPENDENCY_WAITS else MAX_SERVER_REFUSALS

    /**
     * The single result that decides a batch action's fate: the first non-duplicate result,
     * falling back to the first result.
     */
    fun authoritativeResult(results: List<MutationResult>): MutationResult? =
        results.firstOrNull { !it.isDuplicateInBatch } ?: results.firstOrNull()

    /**
     * Resolve a queued payload's `*_ref` UUID refs into concrete `*_uuid` values. [resolver]
     * returns the value to substitute, or `null` when the referent is not resolvable.
     * Each resolvable ref is REPLACED by `<key minus _ref>_uuid`.
     * A ref the resolver cannot resolve is LEFT as a ref — it is never dropped.
     */
    suspend fun resolveRefs(
        payload: JsonObject,
        resolver: suspend (referencedUuid: String) -> String?,
    ): JsonObject {
        // Only keys ending in `_ref` are candidates. For example, `lead_ref` would become
        // `lead_uuid`.
        val refKeys = payload.keys.filter { it.endsWith(REF_SUFFIX) }
        if (refKeys.isEmpty()) return payload

        val resolved = HashMap<String, Pair<String, String>>() // refKey -> (newKey, value)
        for (key in refKeys) {
            // A ref whose value is not a primitive, or is JSON null, is skipped and stays in the
            // payload unchanged.
            val referenced = (payload[key] as? JsonPrimitive)?.contentOrNullSafe() ?: continue
            val value = resolver(referenced)
            if (value != null) resolved[key] = key.removeSuffix(REF_SUFFIX) + UUID_SUFFIX to value
        }
        // When nothing resolved, the same payload instance is returned rather than a copy.
        if (resolved.isEmpty()) return payload

        return buildJsonObject {
            // Walking the original entries keeps their order. A resolved key takes the place of
            // its ref, and the ref key itself is not written.
            for ((key, value) in payload) {
                val replacement = resolved[key]
                if (replacement != null) {
                    put(replacement.first, JsonPrimitive(replacement.second))
                } else {
                    put(key, value)
                }
            }
        }
    }

    /**
     * Pairs each of [tempIds] that has an entry in [idMappings] with its mapped id; ids without a
     * mapping are left out.
     */
    fun resolveIdMappings(
        tempIds: Collection<String>,
        idMappings: Map<String, String>,
    ): Map<String, String> = tempIds
        .mapNotNull { temp -> idMappings[temp]?.let { serverId -> temp to serverId } }
        .toMap()

    /**
     * The fields the server actually APPLIED. A result that reports its own set wins; a bare
     * `applied` means every sent field landed; otherwise every sent field EXCEPT the ones the
     * server reported conflicting.
     */
    fun appliedFieldsOf(result: MutationResult, sentFields: Collection<String>): Set<String> {
        // Precedence matters here: an explicit applied set first, then a bare applied result, then
        // the sent fields minus the conflicts.
        if (result.appliedFields.isNotEmpty()) return result.appliedFields.toSet()
        if (result.isApplied) return sentFields.toSet()
        // For example, sent {a, b, c} with a conflict on b gives {a, c}. With no conflicts
        // reported, every sent field counts as applied.
        val conflicting = result.conflicts.map { it.field }.toSet()
        return sentFields.toSet() - conflicting
    }

    private const val REF_SUFFIX = "_ref"
    private const val UUID_SUFFIX = "_uuid"

    /**
     * A JSON null primitive has content "null", so it counts as having no referent.
     */
    private fun JsonPrimitive.contentOrNullSafe(): String? =
        content.takeIf { it != "null" }
}
