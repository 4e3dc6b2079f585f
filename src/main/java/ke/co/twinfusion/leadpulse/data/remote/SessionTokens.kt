package ke.co.twinfusion.leadpulse.data.remote

/**
 * Synchronous token access for callers that can't suspend.
 */
interface SessionTokens {
    fun accessTokenBlocking(): String?
    fun refreshTokenBlocking(): String?
    fun deviceIdBlocking(): String
    /**
     * The in-memory implementation ignores expiresInSeconds.
     */
    fun saveTokensBlocking(accessToken: String, refreshToken: String, expiresInSeconds: Long)
    /** Selected workspace id, or null. */
    fun workspaceIdBlocking(): Long? = null
    /**
     * By default no workspace is stored and workspaceIdBlocking returns null.
     */
    fun saveWorkspaceIdBlocking(workspaceId: Long?) {}

    /**
     * The session has been invalidated. By default this has the same effect on
     * storage as [clearBlocking].
     */
    fun expireSessionBlocking() = clearBlocking()

    fun clearBlocking()

    companion object {
        /** In-memory implementation. */
        fun inMemory(deviceId: String): SessionTokens = object : SessionTokens {
            // @Volatile makes each field visible across threads. The two tokens are written
            // separately, so a reader may briefly see a new access token with the old refresh
            // token.
            @Volatile private var access: String? = null
            @Volatile private var refresh: String? = null
            @Volatile private var workspace: Long? = null
            override fun accessTokenBlocking() = access
            override fun refreshTokenBlocking() = refresh
            override fun deviceIdBlocking() = deviceId
            override fun workspaceIdBlocking() = workspace
            override fun saveWorkspaceIdBlocking(workspaceId: Long?) { workspace = workspaceId }
            override fun saveTokensBlocking(accessToken: String, refreshToken: String, expiresInSeconds: Long) {
                access = accessToken; refresh = refreshToken
            }
            // This clears the workspace too, and expireSessionBlocking does the same by default.
            override fun clearBlocking() { access = null; refresh = null; workspace = null }
        }
    }
}
