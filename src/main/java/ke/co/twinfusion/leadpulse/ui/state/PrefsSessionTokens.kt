/*
 * Keeps the session's access and refresh tokens, a per-install device id and the selected
 * workspace id in one private SharedPreferences file. Every write goes through apply(), so it
 * reaches disk in the background while reads right after already see the new value.
 */
package ke.co.twinfusion.leadpulse.ui.state

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import ke.co.twinfusion.leadpulse.data.remote.SessionTokens

/** Plain prefs-backed [SessionTokens] for the platform shell. */
public class PrefsSessionTokens(context: Context) : SessionTokens {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("leadpulse.shell", Context.MODE_PRIVATE)

    override fun accessTokenBlocking(): String? = prefs.getString("access_token", null)
    override fun refreshTokenBlocking(): String? = prefs.getString("refresh_token", null)

    override fun saveTokensBlocking(accessToken: String, refreshToken: String, expiresInSeconds: Long) {
        prefs.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).apply()
    }

    override fun deviceIdBlocking(): String {
        val existing = prefs.getString("device_id", null)
        if (existing != null) return existing
        // The id is created once and then reused. It is "android-" plus the first 12 hex
        // characters of a random UUID with its dashes removed, so it is always 20 characters long.
        val created = "android-" + UUID.randomUUID().toString().replace("-", "").take(12)
        prefs.edit().putString("device_id", created).apply()
        return created
    }

    /**
     * The -1 default and the positive check make a missing, zero or negative stored id read as
     * null.
     */
    override fun workspaceIdBlocking(): Long? = prefs.getLong("workspace_id", -1L).takeIf { it > 0L }

    override fun saveWorkspaceIdBlocking(workspaceId: Long?) {
        if (workspaceId == null) prefs.edit().remove("workspace_id").apply()
        else prefs.edit().putLong("workspace_id", workspaceId).apply()
    }

    override fun clearBlocking() {
        // device_id is left in place, so the install keeps the same device id after the session is
        // cleared.
        prefs.edit().remove("access_token").remove("refresh_token").remove("workspace_id").apply()
    }
}
