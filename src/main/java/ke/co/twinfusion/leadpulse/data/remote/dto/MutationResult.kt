package ke.co.twinfusion.leadpulse.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One entry in the server's push results. `status` is checked against
 * `applied`, `conflict` and `rejected`; on a rejection the [error] code tells
 * whether it is permanent (see [PERMANENT_REJECTION_CODES]) or a duplicate
 * mutation id.
 */
@Serializable
data class MutationResult(
    @SerialName("mutation_id") val mutationId: String,
    val status: String,
    val uuid: String? = null,
    @Serializable(with = FlexLong::class) val id: Long? = null,
    @SerialName("client_id") val clientId: String? = null,
    val reference: String? = null,
    @Serializable(with = FlexBool::class) val deleted: Boolean = false,
    @Serializable(with = FlexBool::class) val replayed: Boolean = false,
    val conflict: String? = null,
    @SerialName("applied_fields") @Serializable(with = LenientStringListSerializer::class) val appliedFields: List<String> = emptyList(),
    @Serializable(with = LenientListSerializer::class) val conflicts: List<ConflictFieldDto> = emptyList(),
    @Serializable(with = LenientJsonObject::class) val record: JsonObject? = null,
    @SerialName("server_record") @Serializable(with = LenientJsonObject::class) val serverRecord: JsonObject? = null,
    @Serializable(with = LenientJsonObject::class) val activity: JsonObject? = null,
    val error: PushErrorDto? = null,
) {
    /**
     * The authoritative server record, preferring the [record] field and
     * falling back to [serverRecord].
     */
    val authoritativeRecord: JsonObject? get() = record ?: serverRecord

    /**
     * Status matching is exact and case-sensitive. A status outside these three values makes all
     * three false, and so also isPermanentRejection and isDuplicateInBatch.
     */
    val isApplied: Boolean get() = status == "applied"
    val isConflict: Boolean get() = status == "conflict"
    val isRejected: Boolean get() = status == "rejected"

    /**
     * True when the entry was rejected with one of the
     * [PERMANENT_REJECTION_CODES].
     */
    val isPermanentRejection: Boolean
        get() = isRejected && PERMANENT_REJECTION_CODES.contains(error?.code)

    /**
     * True when the entry was rejected with the `duplicate_mutation_id` error
     * code.
     */
    val isDuplicateInBatch: Boolean
        get() = isRejected && error?.code == DUPLICATE_MUTATION_ID

    companion object {
        const val MUTATION_FAILED = "mutation_failed"
        const val DUPLICATE_MUTATION_ID = "duplicate_mutation_id"
        const val DEPENDENCY_PENDING = "dependency_pending"

        /**
         * A rejection with no error or a null code is never permanent, because the set holds no
         * null. The duplicate_mutation_id, mutation_failed and dependency_pending codes are left
         * out, so isPermanentRejection and isDuplicateInBatch are never both true, and a rejection
         * with the other two codes is neither.
         */
        val PERMANENT_REJECTION_CODES = setOf(
            "not_found",
            "validation_failed",
            "forbidden",
            "unprocessable",
            "invalid_table",
            "invalid_action",
            "too_large",
            "unsupported_table",
            "unsupported_action",
        )
    }
}
