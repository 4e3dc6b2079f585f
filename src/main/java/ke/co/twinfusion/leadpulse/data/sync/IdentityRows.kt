package ke.co.twinfusion.leadpulse.data.sync

/**
 * The row operations the identity folder needs, over the real table.
 */
interface IdentityRows {
    /**
     * Must include the survivor if it holds the uuid; otherwise nothing is stamped or folded.
     */
    suspend fun holders(table: String, survivor: String, uuid: String): List<String>
    suspend fun repoint(table: String, from: String, to: String)
    suspend fun delete(table: String, localId: String)
    suspend fun stamp(table: String, localId: String, uuid: String, serverId: Long?, reference: String?)
}
