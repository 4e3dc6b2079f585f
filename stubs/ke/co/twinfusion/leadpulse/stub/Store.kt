/* Part of the stand-in for the LeadPulse backend, for tests and local runs (see StubServer.kt). */
package ke.co.twinfusion.leadpulse.stub

import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** An error the stand-in answers as `{"ok":false,"error":{code,message,fields}}` with [status]. */
class HttpError(
    val status: Int,
    val code: String,
    message: String,
    val fields: Map<String, String> = emptyMap(),
) : Exception(message)

/**
 * One stored record of any table. [fields] hold the wire fields other than id, uuid and the
 * timestamps; [fieldTimes] remember when each field last changed and [fieldDevices] from which
 * device, for conflict checks; [seq] orders every change for sync/pull.
 */
class Row(val table: String, val tenant: Long, val id: Long, val uuid: String?, now: Long) {
    val fields = LinkedHashMap<String, JsonElement>()
    val fieldTimes = HashMap<String, Long>()
    val fieldDevices = HashMap<String, String?>()
    var createdMs = now
    var updatedMs = now
    var deletedMs: Long? = null
    var seq = 0L

    val deleted: Boolean get() = deletedMs != null

    operator fun get(key: String): JsonElement? = fields[key]?.takeIf { it !is JsonNull }

    fun str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull
    fun long(key: String): Long? = (get(key) as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong() }

    fun json(): JsonObject = buildJsonObject {
        put("id", id)
        uuid?.let { put("uuid", it) }
        fields.forEach { (k, v) -> put(k, v) }
        put("created_at", iso(createdMs))
        put("updated_at", iso(updatedMs))
        put("deleted_at", deletedMs?.let { JsonPrimitive(iso(it)) } ?: JsonNull)
    }
}

/** A signed-in session: one access token, tied to its refresh token. */
class Access(val userId: Long, val refreshToken: String, var expiresMs: Long)

/** A refresh token, valid until rotated or revoked. */
class Refresh(val userId: Long, val deviceId: String?)

/** An upload handed out by media/presign, waiting for its bytes and its confirm. */
class Upload(
    val token: String,
    val mediaUuid: String,
    val tenant: Long,
    val userId: Long,
    val meta: JsonObject,
    val maxBytes: Long,
    val expiresMs: Long,
) {
    var bytes: ByteArray? = null
}

/** The current app release; [apk] is built from it and [sha256] is computed from those bytes. */
class Release(
    var latestVersion: String,
    var versionCode: Long,
    var minClientVersion: String?,
    val minAndroid: String?,
) {
    var apk: ByteArray = ByteArray(0)
    var sha256: String = ""

    /**
     * Rebuild the APK and its checksum: a package that Debian's aapt builds from a bare manifest,
     * carrying the app's package name and this release's version code and name.
     */
    fun rebuild() {
        val dir = Files.createTempDirectory("release")
        try {
            val manifest = dir.resolve("AndroidManifest.xml")
            Files.writeString(
                manifest,
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"ke.co.twinfusion.leadpulse\"/>\n",
            )
            val out = dir.resolve("release.apk")
            val aapt = ProcessBuilder(
                "aapt", "package", "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--version-code", versionCode.toString(), "--version-name", latestVersion, "-F", out.toString(),
            ).redirectErrorStream(true).start()
            val log = aapt.inputStream.readBytes().decodeToString()
            check(aapt.waitFor() == 0) { "aapt could not build the release: $log" }
            apk = Files.readAllBytes(out)
        } finally {
            dir.toFile().deleteRecursively()
        }
        sha256 = sha256Hex(apk)
    }
}

/**
 * The stand-in's whole state, in memory. Every reply is computed from it; nothing is canned.
 * Callers hold the store's monitor while they read or change it.
 */
class Store(val seed: JsonObject) {
    val workspaces: List<JsonObject> = seed["workspaces"]!!.jsonArray.map { it.jsonObject }
    val workspaceUuids: Map<Long, String> = workspaces.associate { it.long("id")!! to UUID.randomUUID().toString() }
    val permissions: JsonObject = seed["permissions"]?.jsonObject ?: JsonObject(emptyMap())
    val passwords = HashMap<Long, String>()
    val mfaCodes = HashMap<Long, String>()
    val memberships = HashMap<Long, List<Long>>()

    val rows = LinkedHashMap<String, MutableList<Row>>()
    val accessTokens = HashMap<String, Access>()
    val refreshTokens = HashMap<String, Refresh>()
    val devices = HashMap<String, JsonObject>()
    val passwordResets = ArrayList<String>()
    val uploads = HashMap<String, Upload>()
    val mediaBytes = HashMap<String, ByteArray>()
    /** Results of applied (or conflicting) mutations by tenant and mutation id, for replays. */
    val results = HashMap<Pair<Long, String>, JsonObject>()
    val release: Release

    private var clock = 0L
    private var seqCounter = 0L
    private val ids = HashMap<String, Long>()

    init {
        TABLES.forEach { rows[it] = ArrayList() }
        val start = now()
        for (u in seed["users"]!!.jsonArray.map { it.jsonObject }) {
            val id = u.long("id")!!
            passwords[id] = u.str("password")!!
            u.str("mfa_code")?.let { mfaCodes[id] = it }
            memberships[id] = u["workspaces"]!!.jsonArray.map { (it as JsonPrimitive).longOrNull!! }
            val fields = u.filterKeys { it !in setOf("id", "password", "mfa_code", "workspaces") }
            insert("users", 0L, fields + mapOf("status" to JsonPrimitive("active")), id = id, time = start)
        }
        for (table in listOf("pipelines", "stages", "territories", "forms")) {
            for (r in seed[table]?.jsonArray.orEmpty().map { it.jsonObject }) {
                val fields = r.filterKeys { it != "id" && it != "workspace" }.toMutableMap()
                if (table == "territories") fields += territoryShape(fields["polygon"])
                if (table == "forms") fields["submissions_count"] = JsonPrimitive(0)
                val uuid = if (table == "forms") UUID.randomUUID().toString() else null
                insert(table, r.long("workspace")!!, fields, id = r.long("id"), uuid = uuid, time = start)
            }
        }
        val r = seed["release"]!!.jsonObject
        release = Release(r.str("latest_version")!!, r.long("version_code") ?: 1, r.str("min_client_version"), r.str("min_android"))
        release.rebuild()
    }

    /** A strictly increasing clock (epoch ms), so every change is later than the one before. */
    fun now(): Long {
        clock = maxOf(System.currentTimeMillis(), clock + 1)
        return clock
    }

    fun table(name: String): MutableList<Row> = rows.getValue(name)

    /** Store a new row; every field counts as changed at [time]. */
    fun insert(
        table: String,
        tenant: Long,
        fields: Map<String, JsonElement>,
        id: Long? = null,
        uuid: String? = UUID.randomUUID().toString(),
        time: Long = now(),
    ): Row {
        val rowId = id ?: (ids[table] ?: 0L) + 1
        ids[table] = maxOf(ids[table] ?: 0L, rowId)
        val row = Row(table, tenant, rowId, uuid, time)
        row.fields.putAll(fields)
        fields.keys.forEach { row.fieldTimes[it] = time }
        row.seq = ++seqCounter
        table(table).add(row)
        return row
    }

    /** Change [changes] on [row] from [device] (fields equal to the stored value count as unchanged). */
    fun update(row: Row, changes: Map<String, JsonElement>, time: Long = now(), device: String? = null) {
        for ((k, v) in changes) {
            if (row.fields[k] != v) {
                row.fields[k] = v
                row.fieldTimes[k] = time
                row.fieldDevices[k] = device
            }
        }
        touch(row, time)
    }

    fun softDelete(row: Row, time: Long = now()) {
        row.deletedMs = time
        touch(row, time)
    }

    private fun touch(row: Row, time: Long) {
        row.updatedMs = time
        row.seq = ++seqCounter
    }

    fun user(id: Long?): Row? = table("users").firstOrNull { it.id == id }

    fun workspace(id: Long?): JsonObject? = workspaces.firstOrNull { it.long("id") == id }

    fun isMember(userId: Long, tenant: Long): Boolean = memberships[userId].orEmpty().contains(tenant)

    fun find(table: String, tenant: Long, uuid: String): Row? =
        table(table).firstOrNull { it.tenant == tenant && it.uuid == uuid }

    fun findByClientId(table: String, tenant: Long, clientId: String): Row? =
        table(table).firstOrNull { it.tenant == tenant && it.str("client_id") == clientId }

    fun findById(table: String, tenant: Long, id: Long): Row? =
        table(table).firstOrNull { it.tenant == tenant && it.id == id }

    /** Rows a member of [tenant] may see; users are shared across workspaces by membership. */
    fun visible(table: String, tenant: Long): List<Row> =
        if (table == "users") table("users").filter { isMember(it.id, tenant) }
        else table(table).filter { it.tenant == tenant }

    /** The JSON of workspace [id] as the app's Tenant / WorkspaceDto read it. */
    fun tenantJson(id: Long, withCounts: Boolean = false): JsonObject {
        val w = workspace(id)!!
        return buildJsonObject {
            put("id", id)
            put("uuid", workspaceUuids.getValue(id))
            for (key in listOf("name", "slug", "plan", "status", "timezone", "currency")) put(key, w[key] ?: JsonNull)
            if (withCounts) {
                put("users", visible("users", id).count { !it.deleted })
                put("leads", visible("leads", id).count { !it.deleted })
            }
        }
    }

    /** A territory's bounding box `[minLat, minLng, maxLat, maxLng]` and centre, from its `[lat, lng]` polygon. */
    private fun territoryShape(polygon: JsonElement?): Map<String, JsonElement> {
        val points = polygon?.jsonArray?.map { p -> p.jsonArray.map { (it as JsonPrimitive).content.toDouble() } }.orEmpty()
        if (points.isEmpty()) return emptyMap()
        val lats = points.map { it[0] }
        val lngs = points.map { it[1] }
        return mapOf(
            "bbox" to JsonArray(listOf(lats.min(), lngs.min(), lats.max(), lngs.max()).map(::JsonPrimitive)),
            "center" to buildJsonObject { put("lat", lats.average()); put("lng", lngs.average()) },
        )
    }

    companion object {
        /** Every table the store keeps. */
        val TABLES = listOf(
            "forms", "pipelines", "stages", "users", "territories",
            "leads", "activities", "follow_ups", "media", "submissions",
        )

        /** Load the seed: from `stubs/seed.json` on the classpath (pom.xml's testResources put it there). */
        fun fromSeed(): Store {
            val text = Store::class.java.getResource("seed.json")?.readText()
                ?: error("seed.json is not on the classpath; run a Maven test-compile first")
            return Store(Json.parseToJsonElement(text).jsonObject)
        }
    }
}

val jsonCodec = Json { ignoreUnknownKeys = true }

fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

/** Epoch ms of an ISO instant, or of unix seconds / milliseconds; null when it is none of these. */
fun parseTime(value: String?): Long? {
    val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    text.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
    return runCatching { Instant.parse(text).toEpochMilli() }
        .recoverCatching { java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(text.replace(' ', 'T') + "Z").toEpochMilli() }
        .getOrNull()
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong() }

fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull?.let {
    when (it.lowercase()) {
        "true", "1", "yes", "on" -> true
        "false", "0", "no", "off", "" -> false
        else -> null
    }
}
