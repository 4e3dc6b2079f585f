/*
 * A stand-in for the LeadPulse backend, for tests and local runs.
 *
 * It answers the REST calls the app makes (data/remote/ApiClient.kt) under `<base>/api/v1/`, on
 * the JDK's built-in HTTP server, from state it keeps in memory: seeded from stubs/seed.json,
 * then changed by the app's own calls (sign-in, sync/push, media uploads) and by tests through
 * the hooks on [StubServer]. Nothing is persisted; every start begins from the seed.
 *
 * Run it alone (after `./build.sh` has run once):
 *   mvn -B -q -o test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java \
 *     -Dexec.mainClass=ke.co.twinfusion.leadpulse.stub.StubServerKt -Dexec.classpathScope=test -Dexec.args=8089
 * or in a test: `val stub = StubServer.start(); ApiClient(tokens, stub.baseUrl); …; stub.stop()`.
 */
package ke.co.twinfusion.leadpulse.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** A running stand-in server. Start one with [StubServer.start]; [baseUrl] ends in `/api/v1/`. */
class StubServer private constructor(private val http: HttpServer, val store: Store) {

    private val sync = Sync(store)
    private val random = SecureRandom()

    val baseUrl: String = "http://127.0.0.1:${http.address.port}$PREFIX"

    fun stop() = http.stop(0)

    // region — hooks for tests

    /** Run [block] on the store while no request is being answered. */
    fun <T> withStore(block: (Store) -> T): T = synchronized(store) { block(store) }

    /** The current server copy of a record, as sync/pull would send it. */
    fun record(table: String, uuid: String): JsonObject? =
        withStore { s -> s.table(table).firstOrNull { it.uuid == uuid }?.json() }

    /**
     * Change a record as another device would (a `sync/push` update with no base), acting as
     * [asUserId] (default: the first member of the record's workspace). Returns the push result.
     */
    fun editAsOtherDevice(table: String, uuid: String, changes: JsonObject, asUserId: Long? = null): JsonObject = withStore { s ->
        val row = s.table(table).first { it.uuid == uuid }
        val user = asUserId ?: s.memberships.entries.first { row.tenant in it.value }.key
        val mutation = buildJsonObject {
            put("mutation_id", "other-" + UUID.randomUUID())
            put("action", "update")
            put("table", table)
            put("uuid", uuid)
            put("data", changes)
            put("timestamp", iso(s.now()))
        }
        val reply = sync.push(Caller(user, row.tenant, "other-device"), buildJsonObject { put("mutations", JsonArray(listOf(mutation))) })
        (reply["results"] as JsonArray).single().jsonObject
    }

    /** Change the release that meta/app offers; the APK and its sha256 are rebuilt. */
    fun setRelease(latestVersion: String? = null, versionCode: Long? = null, minClientVersion: String? = null) = withStore { s ->
        latestVersion?.let { s.release.latestVersion = it }
        versionCode?.let { s.release.versionCode = it }
        minClientVersion?.let { s.release.minClientVersion = it }
        s.release.rebuild()
    }

    /** Make every issued access token expired, so the next call needs `auth/refresh`. */
    fun expireAccessTokens() = withStore { s -> s.accessTokens.values.forEach { it.expiresMs = 0 } }

    // endregion

    // region — routing

    private fun handle(ex: HttpExchange) {
        val (status, body, type) = try {
            synchronized(store) { route(ex) }
        } catch (e: HttpError) {
            Triple(e.status, errorBody(e).toString().toByteArray(), JSON)
        } catch (e: Exception) {
            val err = HttpError(500, "server_error", e.toString())
            Triple(500, errorBody(err).toString().toByteArray(), JSON)
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
        ex.close()
    }

    private fun route(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val path = ex.requestURI.rawPath.removePrefix(PREFIX).trimEnd('/')
        val method = ex.requestMethod
        val segments = path.split('/')
        // Raw-byte routes first: presigned upload target, stored media, the APK.
        when {
            method == "PUT" && segments.size == 3 && path.startsWith("media/upload/") -> return ok(putUpload(ex, segments[2]))
            method == "GET" && segments.size == 3 && path.startsWith("media/files/") -> return mediaFile(segments[2])
            method == "GET" && segments.size == 2 && segments[0] == "downloads" -> return download(segments[1])
        }
        val data: JsonElement = when ("$method $path") {
            "POST auth/login" -> login(ex, body(ex))
            "POST auth/refresh" -> refresh(body(ex))
            "POST auth/forgot" -> forgot(body(ex))
            "GET meta/app" -> metaApp()
            "POST auth/logout" -> logout(ex, body(ex))
            "GET auth/me" -> me(caller(ex))
            "POST devices/register" -> registerDevice(ex, body(ex))
            "GET meta/workspaces" -> workspaces(ex)
            "GET forms" -> forms(caller(ex), query(ex)["status"])
            "GET sync/pull" -> return pull(ex)
            "POST sync/push" -> body(ex).let { sync.push(caller(ex, it.str("device_id")), it) }
            "POST media/presign" -> presign(caller(ex), body(ex))
            "POST media/confirm" -> confirm(caller(ex), body(ex))
            else -> throw HttpError(404, "not_found", "No route for $method /${PREFIX.trim('/')}/$path")
        }
        return ok(data)
    }

    private fun ok(data: JsonElement): Triple<Int, ByteArray, String> =
        Triple(200, buildJsonObject { put("ok", true); put("data", data) }.toString().toByteArray(), JSON)

    private fun errorBody(e: HttpError) = buildJsonObject {
        put("ok", false)
        putJsonObject("error") {
            put("code", e.code)
            put("message", e.message)
            if (e.fields.isNotEmpty()) putJsonObject("fields") { e.fields.forEach { (k, v) -> put(k, v) } }
        }
    }

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().decodeToString()
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { jsonCodec.parseToJsonElement(text) as JsonObject }
            .getOrElse { throw HttpError(400, "validation_failed", "The body is not a JSON object") }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            java.net.URLDecoder.decode(k, Charsets.UTF_8) to java.net.URLDecoder.decode(v, Charsets.UTF_8)
        }

    // endregion

    // region — auth

    /** The signed-in user of a call, checked for its token, app version and workspace. */
    private fun caller(ex: HttpExchange, deviceId: String? = null): Caller {
        val userId = userOf(ex)
        return Caller(userId, tenantOf(ex, userId), deviceId)
    }

    private fun userOf(ex: HttpExchange): Long {
        checkClientVersion(ex)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: throw HttpError(401, "unauthenticated", "Sign in first")
        val access = store.accessTokens[token] ?: throw HttpError(401, "unauthenticated", "This session is not recognised")
        if (access.expiresMs <= System.currentTimeMillis()) throw HttpError(401, "token_expired", "The access token has expired")
        return access.userId
    }

    /** The workspace named by `X-Tenant` (id or slug), or the user's only one; null when unknown. */
    private fun selectedTenant(ex: HttpExchange, userId: Long): Long? {
        val header = ex.requestHeaders.getFirst("X-Tenant")?.trim()?.takeIf { it.isNotEmpty() }
        val mine = store.memberships[userId].orEmpty()
        if (header == null) return mine.singleOrNull()
        val id = header.toLongOrNull() ?: store.workspaces.firstOrNull { it.str("slug") == header }?.long("id")
        if (id == null || id !in mine) throw HttpError(403, "forbidden", "You are not a member of workspace $header")
        return id
    }

    private fun tenantOf(ex: HttpExchange, userId: Long): Long =
        selectedTenant(ex, userId) ?: throw HttpError(403, "tenant_required", "Choose a workspace (X-Tenant) first")

    /** 426 when the `User-Agent` names an app version below the release's minimum. */
    private fun checkClientVersion(ex: HttpExchange) {
        val min = store.release.minClientVersion ?: return
        val agent = ex.requestHeaders.getFirst("User-Agent").orEmpty()
        val version = Regex("LeadPulse-Android/(\\S+)").find(agent)?.groupValues?.get(1) ?: return
        if (compareVersions(version, min) < 0) throw HttpError(426, "client_too_old", min)
    }

    private fun login(ex: HttpExchange, body: JsonObject): JsonObject {
        val email = body.str("email")?.trim().orEmpty()
        val password = body.str("password").orEmpty()
        val missing = buildMap {
            if (email.isEmpty()) put("email", "Enter your email address.")
            if (password.isEmpty()) put("password", "Enter your password.")
        }
        if (missing.isNotEmpty()) throw HttpError(422, "validation_failed", "Some fields need attention", missing)
        checkClientVersion(ex)
        val user = store.table("users").firstOrNull { !it.deleted && it.str("email").equals(email, ignoreCase = true) }
        if (user == null || store.passwords[user.id] != password) {
            throw HttpError(401, "invalid_credentials", "That email and password do not match")
        }
        store.mfaCodes[user.id]?.let { expected ->
            val code = body.str("mfa_code")?.trim()
            if (code.isNullOrEmpty()) throw HttpError(401, "mfa_required", "Enter the sign-in code sent to your phone")
            if (code != expected) throw HttpError(401, "mfa_required", "That sign-in code is not right")
        }
        val device = body["device"] as? JsonObject
        val deviceId = device?.let { it.str("device_id") ?: it.str("device_uuid") }
        if (device != null && deviceId != null) store.devices[deviceId] = device
        val tenant = store.memberships[user.id].orEmpty().singleOrNull()
        return buildJsonObject {
            tokens(user.id, deviceId).forEach { (k, v) -> put(k, v) }
            put("user", user.json())
            tenant?.let {
                put("tenant", store.tenantJson(it))
                put("features", store.workspace(it)!!["features"] ?: JsonObject(emptyMap()))
            }
            put("permissions", permissionsOf(user))
            put("min_client_version", store.release.minClientVersion)
            put("server_time", iso(store.now()))
        }
    }

    /** Issue a new access / refresh token pair. */
    private fun tokens(userId: Long, deviceId: String?): JsonObject {
        val access = randomHex(20)
        val refresh = randomHex(32)
        store.refreshTokens[refresh] = Refresh(userId, deviceId)
        store.accessTokens[access] = Access(userId, refresh, System.currentTimeMillis() + ACCESS_TTL_SECONDS * 1000)
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            put("expires_in", ACCESS_TTL_SECONDS)
            put("refresh_token", refresh)
        }
    }

    private fun refresh(body: JsonObject): JsonObject {
        val token = body.str("refresh_token")
            ?: throw HttpError(422, "validation_failed", "The refresh token is required", mapOf("refresh_token" to "Required."))
        val old = store.refreshTokens.remove(token) ?: throw HttpError(401, "unauthenticated", "This refresh token is not valid")
        store.accessTokens.values.removeIf { it.refreshToken == token }
        return tokens(old.userId, body.str("device_id") ?: old.deviceId)
    }

    private fun logout(ex: HttpExchange, body: JsonObject): JsonObject {
        val userId = userOf(ex)
        val access = store.accessTokens.remove(ex.requestHeaders.getFirst("Authorization")!!.removePrefix("Bearer ").trim())!!
        val revoked = listOfNotNull(access.refreshToken, body.str("refresh_token"))
            .filter { store.refreshTokens[it]?.userId == userId }
        revoked.forEach { token ->
            store.refreshTokens.remove(token)
            store.accessTokens.values.removeIf { it.refreshToken == token }
        }
        return JsonObject(emptyMap())
    }

    private fun forgot(body: JsonObject): JsonObject {
        val email = body.str("email")?.trim().orEmpty()
        if (email.isEmpty()) throw HttpError(422, "validation_failed", "Enter your email address", mapOf("email" to "Required."))
        // Recorded whether or not the address is known; the answer is the same either way.
        store.passwordResets += email
        return JsonObject(emptyMap())
    }

    private fun registerDevice(ex: HttpExchange, body: JsonObject): JsonObject {
        val userId = userOf(ex)
        val device = body["device"] as? JsonObject
            ?: throw HttpError(422, "validation_failed", "The device is required", mapOf("device" to "Required."))
        val deviceId = device.str("device_id") ?: device.str("device_uuid")
            ?: throw HttpError(422, "validation_failed", "The device id is required", mapOf("device.device_id" to "Required."))
        store.devices[deviceId] = JsonObject(device + body.filterKeys { it == "lat" || it == "lng" } + ("user_id" to JsonPrimitive(userId)))
        return JsonObject(emptyMap())
    }

    private fun permissionsOf(user: Row): JsonElement = store.permissions[user.str("role")] ?: JsonArray(emptyList())

    // endregion

    // region — identity and metadata

    private fun me(caller: Caller): JsonObject {
        val user = store.user(caller.userId)!!
        val w = store.workspace(caller.tenant)!!
        return buildJsonObject {
            put("user", user.json())
            put("tenant", store.tenantJson(caller.tenant))
            put("role", user.str("role"))
            put("permissions", permissionsOf(user))
            put("features", w["features"] ?: JsonObject(emptyMap()))
            putJsonObject("settings") {
                for (key in listOf("timezone", "currency", "locale", "country")) put(key, w[key] ?: JsonNull)
            }
            put("pipelines", live("pipelines", caller.tenant))
            put("stages", live("stages", caller.tenant))
            put("users", live("users", caller.tenant))
            put("server_time", iso(store.now()))
        }
    }

    private fun live(table: String, tenant: Long) = JsonArray(store.visible(table, tenant).filter { !it.deleted }.map(Row::json))

    private fun workspaces(ex: HttpExchange): JsonObject {
        val userId = userOf(ex)
        val mine = store.memberships[userId].orEmpty()
        val current = selectedTenant(ex, userId)
        return buildJsonObject {
            put("workspaces", JsonArray(mine.map { store.tenantJson(it, withCounts = true) }))
            put("current", current)
            put("is_platform_admin", store.user(userId)!!.str("role") == "super_admin")
            put("requires_selection", mine.size > 1 && current == null)
            put("header", "X-Tenant")
        }
    }

    private fun metaApp(): JsonObject = buildJsonObject {
        val r = store.release
        put("latest_version", r.latestVersion)
        put("version_code", r.versionCode)
        put("download_url", "${baseUrl}downloads/${apkName()}")
        put("sha256", r.sha256)
        put("size_bytes", r.apk.size)
        put("min_android", r.minAndroid)
        put("min_client_version", r.minClientVersion)
    }

    private fun apkName() = "leadpulse-${store.release.latestVersion}.apk"

    private fun download(name: String): Triple<Int, ByteArray, String> {
        if (name != apkName()) throw HttpError(404, "not_found", "No download $name")
        return Triple(200, store.release.apk, "application/vnd.android.package-archive")
    }

    private fun forms(caller: Caller, status: String?): JsonArray = JsonArray(
        store.visible("forms", caller.tenant).filter { !it.deleted && (status == null || it.str("status") == status) }.map(Row::json),
    )

    // endregion

    // region — sync/pull (answered bare, not in the envelope)

    private fun pull(ex: HttpExchange): Triple<Int, ByteArray, String> {
        val caller = caller(ex)
        val q = query(ex)
        val since = q["last_sync_at"]?.let {
            it.toLongOrNull() ?: throw HttpError(422, "validation_failed", "last_sync_at must be unix seconds", mapOf("last_sync_at" to "Not a number."))
        }
        val limit = (q["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
        val page = sync.pull(caller, since, limit, q["cursor"])
        return Triple(200, page.toString().toByteArray(), JSON)
    }

    // endregion

    // region — media

    private fun presign(caller: Caller, body: JsonObject): JsonObject {
        val missing = listOf("kind", "mime", "size", "client_id").filter { body.str(it).isNullOrBlank() }
        if (missing.isNotEmpty()) throw HttpError(422, "validation_failed", "Some fields are missing", missing.associateWith { "Required." })
        val size = body.long("size") ?: -1
        if (size <= 0) throw HttpError(422, "validation_failed", "The size must be positive", mapOf("size" to "Must be positive."))
        if (size > MAX_MEDIA_BYTES) throw HttpError(413, "too_large", "The file is larger than $MAX_MEDIA_BYTES bytes")
        val lead = body.str("lead_uuid")?.let { store.find("leads", caller.tenant, it) ?: throw HttpError(404, "not_found", "No lead $it") }
            ?: body.long("lead_id")?.let { store.findById("leads", caller.tenant, it) ?: throw HttpError(404, "not_found", "No lead $it") }
            ?: body.str("lead_ref")?.let { store.findByClientId("leads", caller.tenant, it) }
        val clientId = body.str("client_id")!!
        val mediaUuid = store.findByClientId("media", caller.tenant, clientId)?.uuid
            ?: store.uploads.values.firstOrNull { it.tenant == caller.tenant && it.meta.str("client_id") == clientId }?.mediaUuid
            ?: UUID.randomUUID().toString()
        store.uploads.values.removeIf { it.mediaUuid == mediaUuid }
        val meta = JsonObject(body + listOfNotNull(lead?.let { "lead_uuid" to JsonPrimitive(it.uuid) }, lead?.let { "lead_id" to JsonPrimitive(it.id) }))
        val upload = Upload(randomHex(16), mediaUuid, caller.tenant, caller.userId, meta, MAX_MEDIA_BYTES, store.now() + UPLOAD_TTL_MS)
        store.uploads[upload.token] = upload
        return buildJsonObject {
            put("media_uuid", mediaUuid)
            putJsonObject("upload") {
                put("url", "${baseUrl}media/upload/${upload.token}")
                put("method", "PUT")
                putJsonObject("headers") { put("Content-Type", body.str("mime")) }
            }
            put("expires_at", iso(upload.expiresMs))
            put("max_bytes", upload.maxBytes)
        }
    }

    /** The presigned target: takes the raw bytes, no token needed (the URL is the permission). */
    private fun putUpload(ex: HttpExchange, token: String): JsonObject {
        val upload = store.uploads[token] ?: throw HttpError(404, "not_found", "No upload here")
        if (upload.expiresMs < store.now()) throw HttpError(403, "forbidden", "This upload URL has expired")
        val bytes = ex.requestBody.readBytes()
        if (bytes.size > upload.maxBytes) throw HttpError(413, "too_large", "The file is larger than ${upload.maxBytes} bytes")
        upload.bytes = bytes
        return JsonObject(emptyMap())
    }

    private fun confirm(caller: Caller, body: JsonObject): JsonObject {
        val mediaUuid = body.str("media_uuid")
            ?: throw HttpError(422, "validation_failed", "The media uuid is required", mapOf("media_uuid" to "Required."))
        val upload = store.uploads.values.firstOrNull { it.mediaUuid == mediaUuid && it.tenant == caller.tenant }
        val existing = store.find("media", caller.tenant, mediaUuid)
        if (upload == null && existing != null) return confirmed(existing)
        if (upload == null) throw HttpError(404, "not_found", "No media $mediaUuid")
        val bytes = upload.bytes ?: throw HttpError(409, "conflict", "The file has not been uploaded yet")
        val sha = sha256Hex(bytes)
        body.str("sha256")?.let {
            if (!it.equals(sha, ignoreCase = true)) throw HttpError(422, "validation_failed", "The checksum does not match the upload", mapOf("sha256" to "Expected $sha."))
        }
        val fields = upload.meta.filterKeys { it in MEDIA_FIELDS } + mapOf(
            "size" to JsonPrimitive(bytes.size),
            "sha256" to JsonPrimitive(sha),
            "width" to (body["width"] ?: JsonNull),
            "height" to (body["height"] ?: JsonNull),
            "status" to JsonPrimitive("uploaded"),
            "url" to JsonPrimitive("${baseUrl}media/files/$mediaUuid"),
            "user_id" to JsonPrimitive(upload.userId),
        )
        val row = existing?.also { store.update(it, fields) } ?: store.insert("media", caller.tenant, fields, uuid = mediaUuid)
        store.mediaBytes[mediaUuid] = bytes
        store.uploads.remove(upload.token)
        return confirmed(row)
    }

    private fun confirmed(row: Row) = buildJsonObject {
        put("media_uuid", row.uuid)
        put("status", row.str("status"))
        put("url", row.str("url"))
        put("size", row.long("size"))
        put("width", row["width"] ?: JsonNull)
        put("height", row["height"] ?: JsonNull)
    }

    private fun mediaFile(uuid: String): Triple<Int, ByteArray, String> {
        val bytes = store.mediaBytes[uuid] ?: throw HttpError(404, "not_found", "No media $uuid")
        val mime = store.table("media").first { it.uuid == uuid }.str("mime") ?: "application/octet-stream"
        return Triple(200, bytes, mime)
    }

    // endregion

    private fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val PREFIX = "/api/v1/"
        const val JSON = "application/json; charset=utf-8"
        const val ACCESS_TTL_SECONDS = 3600L
        const val MAX_MEDIA_BYTES = 25L * 1024 * 1024
        const val UPLOAD_TTL_MS = 15 * 60_000L
        private val MEDIA_FIELDS = setOf(
            "client_id", "kind", "mime", "lead_id", "lead_uuid", "activity_id", "activity_ref", "form_field_key", "geo", "taken_at",
        )

        /** Start a stand-in on 127.0.0.1:[port] (0: any free port), seeded from seed.json. */
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val server = StubServer(http, Store.fromSeed())
            server.seedRecords()
            http.createContext(PREFIX) { server.handle(it) }
            http.start()
            return server
        }
    }

    /**
     * Seed leads, activities and follow-ups through the same path as sync/push creates. Their dates
     * are written as of the seed's `seed_time` and move by whole days, so that they stand as far
     * from today as they stood from that day (an overdue follow-up stays overdue).
     */
    private fun seedRecords() {
        val days = ChronoUnit.DAYS.between(Instant.parse(store.seed.str("seed_time")).truncatedTo(ChronoUnit.DAYS),
            Instant.now().truncatedTo(ChronoUnit.DAYS))
        for (table in listOf("leads", "activities", "follow_ups")) {
            for (r in (store.seed[table] as? JsonArray).orEmpty().map { it.jsonObject }) {
                val caller = Caller(r.long("by")!!, r.long("workspace")!!, null)
                val fields = (r - setOf("by", "workspace", "client_id")).mapValues { (key, value) ->
                    if (key.endsWith("_at") && value is JsonPrimitive && value.isString) {
                        JsonPrimitive(Instant.parse(value.content).plus(days, ChronoUnit.DAYS).toString())
                    } else value
                }
                sync.create(caller, table, r.str("client_id"), JsonObject(fields), "seed")
            }
        }
    }
}

/** Compare dotted versions numerically ("1.10.0" > "1.9"); missing parts count as 0. */
fun compareVersions(a: String, b: String): Int {
    val x = a.split('.', '-', '+').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.', '-', '+').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}

/** Runs the stand-in on the port given as the first argument (default 0: any free port) and prints its base URL. */
fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 0)
    println(server.baseUrl)
    Thread.currentThread().join()
}
