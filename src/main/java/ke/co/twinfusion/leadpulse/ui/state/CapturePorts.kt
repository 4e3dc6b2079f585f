package ke.co.twinfusion.leadpulse.ui.state

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Returns the content of the primitive stored under [key], or null when the entry is
 * missing, not a [JsonPrimitive], or blank.
 */
internal fun Map<String, JsonElement>.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
