package ke.co.twinfusion.leadpulse.data.remote

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import ke.co.twinfusion.leadpulse.data.remote.dto.ApiEnvelope
import ke.co.twinfusion.leadpulse.data.remote.dto.AppReleaseDto
import ke.co.twinfusion.leadpulse.data.remote.dto.AssignRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.DeviceRegisterRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.FollowUpCompleteRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.FormSubmitRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.LoginRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.LoginResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.LogoutRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.MarkReadRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.MeResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaConfirmRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaConfirmResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaPresignRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaPresignResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaRecordDto
import ke.co.twinfusion.leadpulse.data.remote.dto.MediaUploadTarget
import ke.co.twinfusion.leadpulse.data.remote.dto.MetaFeaturesResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.MetaVersionDto
import ke.co.twinfusion.leadpulse.data.remote.dto.RefreshRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.RefreshResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.RescheduleRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.StageChangeRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPullResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPushRequest
import ke.co.twinfusion.leadpulse.data.remote.dto.SyncPushResponse
import ke.co.twinfusion.leadpulse.data.remote.dto.WireDrops
import ke.co.twinfusion.leadpulse.data.remote.dto.WireLog
import ke.co.twinfusion.leadpulse.data.remote.dto.WorkspacesResponse
import ke.co.twinfusion.leadpulse.domain.model.Activity
import ke.co.twinfusion.leadpulse.domain.model.FollowUp
import ke.co.twinfusion.leadpulse.domain.model.FormDefinition
import ke.co.twinfusion.leadpulse.domain.model.Lead

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import okhttp3.Authenticator
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * The HTTP client for the backend API.
 *
 * It speaks the one uniform response envelope (`{ ok, data, error }`), injects the `Bearer`
 * token and the `X-Tenant` workspace header, refreshes an expired token once and replays, and
 * retries retryable failures with backoff. Failures surface as [ApiException].
 */
class ApiClient(
    private val tokens: SessionTokens,
    baseUrl: String = ApiConfig.baseUrl,
    enableLogging: Boolean = false,
) {

    // Replaced when the API base URL setting changes (AppWiring), so the next request goes there.
    @Volatile var base: HttpUrl = baseUrl.toHttpUrl()

    /** A permissive `Json` for the wire fields; unknown keys are tolerated, never fatal. */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
        isLenient = true
    }

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Adds the static headers, the `Bearer` token, and the workspace header. Reads the token and
     * tenant **blocking** because it runs on an OkHttp background thread, not a coroutine. A request
     * built internally with [HEADER_NO_AUTH] opts out of the bearer token (login / refresh).
     */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", ApiConfig.userAgent)

        val noAuth = request.header(HEADER_NO_AUTH) != null
        builder.removeHeader(HEADER_NO_AUTH)

        if (!noAuth && request.header("Authorization") == null) {
            tokens.accessTokenBlocking()?.let { builder.header("Authorization", "Bearer $it") }
        }
        if (!noAuth && request.header("X-Tenant") == null) {
            tokens.workspaceIdBlocking()?.let { builder.header("X-Tenant", it.toString()) }
        }

        chain.proceed(builder.build())
    }

    /** Refreshes an expired/spent-token 401 once, then replays the original request. */
    private val refreshAuthenticator = Authenticator { _, response -> authenticate(response) }

    private val http: OkHttpClient

    /**
     * A bare client with no interceptors or authenticator, for presigned storage URLs and the token
     * refresh. The write timeout is wider because a data file can take much longer than a JSON call.
     */
    val rawHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20L, TimeUnit.SECONDS)
        .writeTimeout(180L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .build()

    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(120L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(authInterceptor)
            .authenticator(refreshAuthenticator)

        // Basic level only (never the body), and never the Authorization header.
        if (enableLogging) {
            builder.addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                    redactHeader("Authorization")
                },
            )
        }

        http = builder.build()
    }

    // region — Auth

    /** `POST auth/login` — exchange credentials for tokens. */
    suspend fun login(request: LoginRequest): LoginResponse =
        postEnvelope("auth/login", request, LoginRequest.serializer(), LoginResponse.serializer(), authenticated = false)

    /** `POST auth/refresh` — exchange the refresh token (+ `device_id`) for a new token pair. */
    suspend fun refresh(request: RefreshRequest): RefreshResponse =
        postEnvelope("auth/refresh", request, RefreshRequest.serializer(), RefreshResponse.serializer(), authenticated = false)

    /** `GET auth/me` — the current user. */
    suspend fun me(): MeResponse = getEnvelope("auth/me", emptyMap(), MeResponse.serializer())

    /** `POST auth/logout`. Best-effort: a failure here must not block signing out. */
    suspend fun logout(request: LogoutRequest) {
        runCatching {
            postEnvelope("auth/logout", request, LogoutRequest.serializer(), JsonObject.serializer(), authenticated = true)
        }
    }

    /** `POST auth/forgot`. */
    suspend fun forgotPassword(email: String) {
        val body = buildJsonObject { put("email", JsonPrimitive(email)) }
        postEnvelope("auth/forgot", body, JsonObject.serializer(), JsonObject.serializer(), authenticated = false)
    }

    /** `POST devices/register`. */
    suspend fun registerDevice(request: DeviceRegisterRequest) {
        postEnvelope("devices/register", request, DeviceRegisterRequest.serializer(), JsonObject.serializer(), authenticated = true)
    }

    // endregion

    // region — Sync

    /**
     * `GET sync/pull` — a tenant-scoped delta since [lastSyncAt].
     *
     * Pass [cursor] from the previous page to fetch the next one.
     */
    suspend fun syncPull(
        deviceId: String,
        lastSyncAt: Long? = null,
        limit: Int = ApiConfig.PULL_PAGE_LIMIT,
        cursor: String? = null,
    ): SyncPullResponse {
        val params = buildMap {
            put("device_id", deviceId)
            put("limit", limit.toString())
            if (lastSyncAt != null) put("last_sync_at", lastSyncAt.toString())
            if (cursor != null) put("cursor", cursor)
        }
        val raw = execute(buildGet("sync/pull", params))
        val (response, drops) = WireDrops.collect { decode(raw, SyncPullResponse.serializer()) }
        return if (drops.isEmpty) response else response.copy(drops = drops)
    }

    /** `POST sync/push`. */
    suspend fun syncPush(request: SyncPushRequest): SyncPushResponse {
        val body = json.encodeToString(SyncPushRequest.serializer(), request)
        val httpRequest = Request.Builder()
            .url(url("sync/push"))
            .post(body.toRequestBody(jsonMedia))
            .build()
        return decodePushResponse(execute(httpRequest))
    }

    /**
     * Decode the `POST sync/push` reply.
     *
     * An envelope reporting `ok=false` raises; an envelope carrying `data` yields it; otherwise the
     * body itself is read as the reply.
     */
    internal fun decodePushResponse(raw: String): SyncPushResponse {
        val envelope = decode(raw, ApiEnvelope.serializer(SyncPushResponse.serializer()))
        if (!envelope.ok) {
            throw ApiException.Malformed(
                message = envelope.error?.message ?: "Request failed with ok=false",
                detail = "Envelope reported ok=false (code ${envelope.error?.code ?: "unknown"})",
                payloadExcerpt = WireLog.excerpt(raw),
            )
        }
        envelope.data?.let { return it }
        // Not a framed reply: the root is the payload.
        return decode(raw, SyncPushResponse.serializer())
    }

    // endregion

    // region — Media: two-step presigned upload, or multipart fallback

    /** `POST media/presign` — returns an upload target plus a record. */
    suspend fun mediaPresign(request: MediaPresignRequest): MediaPresignResponse =
        postEnvelope("media/presign", request, MediaPresignRequest.serializer(), MediaPresignResponse.serializer(), authenticated = true)

    /**
     * Step 1 — push the **raw bytes** straight to the presigned target on the bare client, so no
     * `Authorization` header is added. The target's headers are sent as given; its `Content-Type`
     * (either casing) types the body, falling back to `application/octet-stream`.
     */
    suspend fun mediaUpload(target: MediaUploadTarget, file: File): Unit = withContext(Dispatchers.IO) {
        val contentType = target.headers["Content-Type"]
            ?: target.headers["content-type"]
            ?: "application/octet-stream"
        val body = file.asRequestBody(contentType.toMediaType())
        val request = Request.Builder()
            .url(target.url)
            .method(target.method, body)
            .apply { target.headers.forEach { header(it.key, it.value) } }
            .header("Accept", "application/json")
            .build()
        rawHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val text = response.body?.string().orEmpty()
                throw mapError(response, text)
            }
        }
    }

    /** Step 2 — confirm the upload. */
    suspend fun mediaConfirm(request: MediaConfirmRequest): MediaConfirmResponse =
        postEnvelope("media/confirm", request, MediaConfirmRequest.serializer(), MediaConfirmResponse.serializer(), authenticated = true)

    /** Fallback — `POST media` with a multipart `file` + `meta`. */
    suspend fun mediaMultipart(file: File, mime: String, meta: MediaPresignRequest): MediaRecordDto =
        withContext(Dispatchers.IO) {
            val metaJson = json.encodeToString(MediaPresignRequest.serializer(), meta)
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
                .addFormDataPart("meta", metaJson)
                .build()
            val request = Request.Builder().url(url("media")).post(body).build()
            unwrap(execute(request), MediaRecordDto.serializer())
        }

    // endregion

    // region — Leads + children
    //
    // These return the API's own wire models (Lead, Activity, FollowUp, …). The mutating methods
    // take a JsonObject, so a partial update goes on the wire with exactly the keys given.

    /**
     * `GET leads` — a paginated, tenant-scoped page of leads.
     *
     * `per_page` is capped at 200. A blank [query] is left out. `updatedSince` asks only for leads
     * touched after that instant.
     */
    suspend fun listLeads(
        page: Int = 1,
        perPage: Int = 50,
        query: String? = null,
        updatedSince: String? = null,
        sort: String = "-updated_at",
    ): List<Lead> {
        val params = buildMap {
            put("page", page.toString())
            put("per_page", perPage.coerceAtMost(200).toString())
            put("sort", sort)
            if (!query.isNullOrBlank()) put("q", query)
            if (updatedSince != null) put("updated_since", updatedSince)
        }
        return getEnvelope("leads", params, ListSerializer(Lead.serializer()))
    }

    /** `GET leads/{uuid}`. */
    suspend fun getLead(uuid: String): Lead =
        getEnvelope(ApiConfig.Path.lead(uuid), emptyMap(), Lead.serializer())

    /** `POST leads` — create one from its JSON. */
    suspend fun createLead(lead: JsonObject): Lead =
        postEnvelope("leads", lead, JsonObject.serializer(), Lead.serializer(), authenticated = true)

    /** `PATCH leads/{uuid}` — a partial update. */
    suspend fun patchLead(uuid: String, patch: JsonObject): Lead =
        sendEnvelope("PATCH", ApiConfig.Path.lead(uuid), patch, JsonObject.serializer(), Lead.serializer())

    /** `DELETE leads/{uuid}`. The reply body is not decoded. */
    suspend fun deleteLead(uuid: String) {
        execute(Request.Builder().url(url(ApiConfig.Path.lead(uuid))).delete().build())
    }

    /** `POST leads/{uuid}/assign`. */
    suspend fun assignLead(uuid: String, request: AssignRequest): Lead =
        postEnvelope(ApiConfig.Path.leadAssign(uuid), request, AssignRequest.serializer(), Lead.serializer(), authenticated = true)

    /** `POST leads/{uuid}/stage`. */
    suspend fun changeStage(uuid: String, request: StageChangeRequest): Lead =
        postEnvelope(ApiConfig.Path.leadStage(uuid), request, StageChangeRequest.serializer(), Lead.serializer(), authenticated = true)

    /** `GET leads/{uuid}/timeline` — the lead's history as the API shapes it. */
    suspend fun leadTimeline(uuid: String): List<JsonObject> =
        getEnvelope(ApiConfig.Path.leadTimeline(uuid), emptyMap(), ListSerializer(JsonObject.serializer()))

    /** `GET leads/nearby` — leads within [radiusMeters] of a point. */
    suspend fun leadsNearby(lat: Double, lng: Double, radiusMeters: Int): List<Lead> =
        getEnvelope(
            "leads/nearby",
            mapOf("lat" to lat.toString(), "lng" to lng.toString(), "radius_m" to radiusMeters.toString()),
            ListSerializer(Lead.serializer()),
        )

    /** `GET leads/{uuid}/activities` — the first page at the server's default size. */
    suspend fun listActivities(leadUuid: String): List<Activity> =
        getEnvelope(ApiConfig.Path.leadActivities(leadUuid), emptyMap(), ListSerializer(Activity.serializer()))

    /** `POST leads/{uuid}/activities`. */
    suspend fun createActivity(leadUuid: String, body: JsonObject): Activity =
        postEnvelope(ApiConfig.Path.leadActivities(leadUuid), body, JsonObject.serializer(), Activity.serializer(), authenticated = true)

    /** `PATCH activities/{uuid}`. */
    suspend fun patchActivity(uuid: String, patch: JsonObject): Activity =
        sendEnvelope("PATCH", ApiConfig.Path.activity(uuid), patch, JsonObject.serializer(), Activity.serializer())

    /**
     * `GET follow-ups`.
     *
     * `scope` and `assignedTo` are sent only when given.
     */
    suspend fun listFollowUps(scope: String? = null, assignedTo: Long? = null): List<FollowUp> {
        val params = buildMap {
            if (scope != null) put("scope", scope)
            if (assignedTo != null) put("assigned_to", assignedTo.toString())
        }
        return getEnvelope("follow-ups", params, ListSerializer(FollowUp.serializer()))
    }

    /** `POST follow-ups`. */
    suspend fun createFollowUp(body: JsonObject): FollowUp =
        postEnvelope("follow-ups", body, JsonObject.serializer(), FollowUp.serializer(), authenticated = true)

    /** `PATCH follow-ups/{uuid}`. */
    suspend fun patchFollowUp(uuid: String, patch: JsonObject): FollowUp =
        sendEnvelope("PATCH", ApiConfig.Path.followUp(uuid), patch, JsonObject.serializer(), FollowUp.serializer())

    /** `POST follow-ups/{uuid}/complete` — the reply is handed out as raw JSON. */
    suspend fun completeFollowUp(uuid: String, request: FollowUpCompleteRequest): JsonObject =
        postEnvelope(ApiConfig.Path.followUpComplete(uuid), request, FollowUpCompleteRequest.serializer(), JsonObject.serializer(), authenticated = true)

    /** `POST follow-ups/{uuid}/reschedule`. */
    suspend fun rescheduleFollowUp(uuid: String, request: RescheduleRequest): FollowUp =
        postEnvelope(ApiConfig.Path.followUpReschedule(uuid), request, RescheduleRequest.serializer(), FollowUp.serializer(), authenticated = true)

    /** `GET forms` — the form definitions. Defaults to the published ones. */
    suspend fun listForms(status: String = "published"): List<FormDefinition> =
        getEnvelope("forms", mapOf("status" to status), ListSerializer(FormDefinition.serializer()))

    /** `POST forms/{id}/submit`. */
    suspend fun submitForm(formId: Long, request: FormSubmitRequest): JsonObject =
        postEnvelope(ApiConfig.Path.formSubmit(formId), request, FormSubmitRequest.serializer(), JsonObject.serializer(), authenticated = true)

    /** `GET notifications` — the signed-in user's notifications, optionally only the unread ones. */
    suspend fun listNotifications(unreadOnly: Boolean = false): List<JsonObject> =
        getEnvelope("notifications", if (unreadOnly) mapOf("unread" to "1") else emptyMap(), ListSerializer(JsonObject.serializer()))

    /** `POST notifications/{id}/read`. */
    suspend fun markNotificationRead(id: Long) {
        postEnvelope(
            ApiConfig.Path.notificationRead(id),
            MarkReadRequest(),
            MarkReadRequest.serializer(),
            JsonObject.serializer(),
            authenticated = true,
        )
    }

    /** `POST notifications/read-all`. */
    suspend fun markAllNotificationsRead() {
        postEnvelope(
            "notifications/read-all",
            MarkReadRequest(),
            MarkReadRequest.serializer(),
            JsonObject.serializer(),
            authenticated = true,
        )
    }

    // endregion

    // region — Meta: version, features, workspaces, app release

    /** `GET meta/version`. */
    suspend fun metaVersion(): MetaVersionDto =
        getEnvelope("meta/version", emptyMap(), MetaVersionDto.serializer())

    /** `GET meta/features`. */
    suspend fun metaFeatures(): MetaFeaturesResponse =
        getEnvelope("meta/features", emptyMap(), MetaFeaturesResponse.serializer())

    /** `GET meta/workspaces` — the tenants this user can reach. */
    suspend fun workspaces(): WorkspacesResponse =
        getEnvelope("meta/workspaces", emptyMap(), WorkspacesResponse.serializer())

    /**
     * `GET meta/app` — the latest APK release, for the update check.
     *
     * Sent without the bearer token, so it works before sign-in.
     */
    suspend fun metaApp(): AppReleaseDto {
        val request = Request.Builder().url(url("meta/app")).get()
            .header(HEADER_NO_AUTH, "1").build()
        return unwrap(execute(request), AppReleaseDto.serializer())
    }

    /**
     * Build an endpoint URL under [base], one encoded path segment at a time, plus the query
     * parameters.
     */
    fun url(path: String, params: Map<String, String> = emptyMap()): HttpUrl =
        base.newBuilder().apply {
            path.trimStart('/').split('/').forEach { addPathSegment(it) }
            params.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()

    // endregion

    // region — Low-level executor, envelope unwrap, and retry

    private fun buildGet(path: String, params: Map<String, String>): Request =
        Request.Builder().url(url(path, params)).get().build()

    private suspend fun <Req, Res> postEnvelope(
        path: String,
        body: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
        authenticated: Boolean = true,
    ): Res {
        val payload = json.encodeToString(requestSerializer, body)
        val request = Request.Builder().url(url(path)).post(payload.toRequestBody(jsonMedia)).apply {
            if (!authenticated) header(HEADER_NO_AUTH, "1")
        }.build()
        return unwrap(execute(request), responseSerializer)
    }

    /** A verb other than POST (the API's `PATCH`) with a JSON body. */
    private suspend fun <Req, Res> sendEnvelope(
        method: String,
        path: String,
        body: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
    ): Res {
        val payload = json.encodeToString(requestSerializer, body)
        val request = Request.Builder()
            .url(url(path))
            .method(method, payload.toRequestBody(jsonMedia))
            .build()
        return unwrap(execute(request), responseSerializer)
    }

    private suspend fun <Res> getEnvelope(
        path: String,
        params: Map<String, String>,
        responseSerializer: KSerializer<Res>,
    ): Res = unwrap(execute(buildGet(path, params)), responseSerializer)

    /**
     * Run [block] with backoff retry on retryable failures, honouring `Retry-After` for a 429.
     *
     * @param onRetry invoked before each wait as `(attempt, delayMillis, cause)`.
     */
    suspend fun <T> withRetry(
        maxAttempts: Int = ApiConfig.Backoff.MAX_ATTEMPTS,
        onRetry: (attempt: Int, delayMillis: Long, cause: ApiException) -> Unit = { _, _, _ -> },
        block: suspend () -> T,
    ): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: ApiException) {
                if (!e.isRetryable || attempt >= maxAttempts - 1) throw e
                val delayMillis = if (e is ApiException.RateLimited) {
                    (e.retryAfterSeconds ?: 60L).coerceIn(1, 600) * 1000L
                } else {
                    ApiConfig.Backoff.delayFor(attempt)
                }
                onRetry(attempt, delayMillis, e)
                delay(delayMillis)
                attempt++
            }
        }
    }

    /** Unwrap the response envelope: surface `ok=false` as a typed error, otherwise return `data`. */
    private fun <T> unwrap(raw: String, serializer: KSerializer<T>): T {
        val envelope = decode(raw, ApiEnvelope.serializer(serializer))
        if (!envelope.ok) {
            throw ApiException.Malformed(
                message = envelope.error?.message ?: "Request failed with ok=false",
                detail = "Envelope reported ok=false (code ${envelope.error?.code ?: "unknown"})",
                payloadExcerpt = WireLog.excerpt(raw),
            )
        }
        return envelope.data
            ?: throw ApiException.Malformed(
                message = "Response envelope had no data",
                detail = "The envelope decoded but `data` was absent or null",
                payloadExcerpt = WireLog.excerpt(raw),
            )
    }

    /**
     * Decode [raw] into [T], converting any decode failure into [ApiException.Malformed] rather than
     * letting a raw [Exception] escape.
     */
    private fun <T> decode(raw: String, serializer: KSerializer<T>): T =
        try {
            json.decodeFromString(serializer, raw)
        } catch (cause: Exception) {
            throw ApiException.Malformed.fromDecodeFailure(serializer.descriptor.serialName, cause, raw)
        }

    /** Execute one request, mapping transport failure and non-2xx into [ApiException]. */
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            throw ApiException.Network(e)
        }
        response.use {
            val body = it.body?.string().orEmpty()
            if (!it.isSuccessful) throw mapError(it, body)
            body
        }
    }

    /** Map a non-2xx response to the typed taxonomy, reading the structured `error` body if present. */
    private fun mapError(response: Response, body: String): ApiException {
        val error = runCatching {
            json.decodeFromString(ApiEnvelope.serializer(kotlinx.serialization.json.JsonObject.serializer()), body)
        }.getOrNull()?.error ?: ApiErrorBody(
            code = "http_${response.code}",
            message = response.message.ifBlank { "HTTP ${response.code}" },
        )
        return when (response.code) {
            400, 422 -> ApiException.Validation(error, response.code)
            401 -> ApiException.Unauthorized(error)
            403 -> {
                // A `tenant_required` 403 means no workspace is selected; tell the listener.
                if (error.code == "tenant_required") {
                    onTenantRequired?.invoke()
                }
                ApiException.Forbidden(error)
            }
            404 -> ApiException.NotFound(error)
            409 -> ApiException.Conflict(error)
            413 -> ApiException.TooLarge(error)
            426 -> ApiException.ClientTooOld(error.message)
            429 -> ApiException.RateLimited(response.header("Retry-After")?.toLongOrNull(), error)
            in 500..599 -> ApiException.Server(response.code, error)
            else -> ApiException.Malformed(
                message = "Unexpected HTTP ${response.code}: ${error.message}",
                httpCode = response.code,
            )
        }
    }

    // endregion

    // region — Token refresh

    /**
     * Handle a 401: refresh the token pair once and replay. A refresh the server rejects means the
     * session is *dead* — end it and give up. A refresh that cannot be *attempted* is transient and
     * is deliberately NOT treated as dead — it throws instead of signing the user out.
     */
    private fun authenticate(response: Response): Request? {
        val original = response.request
        val originalBearer = original.header("Authorization")?.removePrefix("Bearer ") ?: return null

        // If this exact request was already replayed once with a fresh token, don't loop.
        if (responseRetryCount(response) >= 1) {
            endSession("a request replayed with a freshly issued token was still refused")
            return null
        }

        // Serialise the refresh so concurrent 401s rotate the pair once; a request that was refused
        // with an older token just adopts the current one.
        synchronized(REFRESH_LOCK) {
            val current = tokens.accessTokenBlocking()
            if (current != null && current != originalBearer) {
                return withBearer(original, current)
            }
            val refreshToken = tokens.refreshTokenBlocking()
            if (refreshToken == null) {
                endSession("there is no refresh token")
                return null
            }

            return when (val outcome = refreshBlocking(refreshToken, tokens.deviceIdBlocking())) {
                is RefreshOutcome.Refreshed -> {
                    val fresh = outcome.tokens
                    tokens.saveTokensBlocking(fresh.accessToken, fresh.refreshToken, fresh.expiresIn)
                    withBearer(original, fresh.accessToken)
                }
                is RefreshOutcome.Refused -> {
                    endSession(outcome.reason)
                    null
                }
                is RefreshOutcome.Unreachable ->
                    throw java.io.IOException("Could not refresh the session: ${outcome.reason}", outcome.cause)
            }
        }
    }

    /** Rebuild [request] carrying [accessToken]. */
    private fun withBearer(request: Request, accessToken: String): Request =
        request.newBuilder().header("Authorization", "Bearer $accessToken").build()

    /** End the session — but only because it was *refused*, never because it could not be renewed. */
    private fun endSession(reason: String) {
        WireLog.warn("auth: the session was refused ($reason). Signing out; local data is kept.")
        tokens.expireSessionBlocking()
    }

    /** POST auth/refresh synchronously on the bare client, so it cannot recurse into [authenticate]. */
    private fun refreshBlocking(refreshToken: String, deviceId: String): RefreshOutcome {
        val payload = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken, deviceId))
        val request = Request.Builder()
            .url(url("auth/refresh"))
            .post(payload.toRequestBody(jsonMedia))
            .header("Accept", "application/json")
            .build()
        return try {
            rawHttp.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    response.isSuccessful -> {
                        val t = runCatching {
                            json.decodeFromString(ApiEnvelope.serializer(RefreshResponse.serializer()), body).data
                        }.getOrNull()
                        if (t != null) RefreshOutcome.Refreshed(t)
                        else RefreshOutcome.Unreachable("the refresh answer could not be read")
                    }
                    // 401/403 is the server refusing the refresh token — the session is over.
                    response.code == 401 || response.code == 403 ->
                        RefreshOutcome.Refused("the refresh token was refused (HTTP ${response.code})")
                    // Anything else is not an answer about the token.
                    else -> RefreshOutcome.Unreachable("the refresh answered HTTP ${response.code}")
                }
            }
        } catch (e: java.io.IOException) {
            RefreshOutcome.Unreachable(e.message ?: e::class.simpleName.orEmpty(), e)
        }
    }

    /** How the refresh ended — and `Unreachable` is not a refusal. */
    private sealed interface RefreshOutcome {
        class Refreshed(val tokens: RefreshResponse) : RefreshOutcome
        /** The server *answered* and refused the token. The session is genuinely dead. */
        class Refused(val reason: String) : RefreshOutcome
        /** Could not be attempted or was not understood. The token may still be perfectly good. */
        class Unreachable(val reason: String, val cause: Throwable? = null) : RefreshOutcome
    }

    private fun responseRetryCount(response: Response): Int {
        var count = 0
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    companion object {
        /** Header a call site sets to opt OUT of the bearer token (login / refresh). Internal-only. */
        private const val HEADER_NO_AUTH = "X-LeadPulse-No-Auth"
        /** Serialises concurrent 401s so a token pair is rotated exactly once. */
        private val REFRESH_LOCK = Any()
    }

    /** Invoked when a reply is a 403 with the code `tenant_required`. */
    @Volatile
    var onTenantRequired: (() -> Unit)? = null

    // endregion
}
