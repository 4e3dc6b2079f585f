/*
 * Declares a shared tolerant JSON configuration, the key names for one preferences store, and a
 * fixed signed-in demo session snapshot.
 */
package ke.co.twinfusion.leadpulse.ui.state

import ke.co.twinfusion.leadpulse.domain.model.Tenant
import ke.co.twinfusion.leadpulse.domain.model.User
import kotlinx.serialization.json.Json

/**
 * Decoding skips unknown keys, accepts lenient syntax, and coerces nulls or unknown enum values to
 * the property's default. Encoding writes default-valued fields but leaves out null ones, and
 * missing nullable fields decode as null.
 */
internal val identityJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    isLenient = true
    coerceInputValues = true
}

/**
 * Each key below names one entry within this single preferences store.
 */
private const val PREFS = "leadpulse.shell"
private const val KEY_ACCESS = "access_token"
private const val KEY_REFRESH = "refresh_token"
private const val KEY_IDENTITY = "identity_cache"
private const val KEY_WORKSPACE_ID = "workspace_id"
private const val KEY_API_BASE = "api_base"
private const val KEY_DEVICE_ID = "device_id"
private const val KEY_REMEMBER_EMAIL = "remember_email"
private const val KEY_PREF_SYNC = "pref_sync"
private const val KEY_PREF_DIGEST = "pref_digest"
private const val KEY_PREF_FOLLOWUPS = "pref_followups"
private const val KEY_PREF_ASSIGNED = "pref_assigned"

/** A fixed demo session with a sample field agent and workspace. */
internal fun demoSession(): SessionSnapshot = SessionSnapshot(
    restored = true,
    signedIn = true,
    user = User(
        id = 4,
        email = "field.agent@demo.example",
        name = "Sample Agent",
        role = "field_agent",
    ),
    tenant = Tenant(
        id = 1,
        name = "Sample Workspace",
        slug = "sample-workspace",
        currency = "KES",
    ),
    role = "field_agent",
    appVersion = "0.1.3",
)
