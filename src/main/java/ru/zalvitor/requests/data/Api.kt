/*
 * Wraps the portal's HTTP JSON endpoints for a mobile client: each suspend method moves to the IO
 * dispatcher, builds an OkHttp request against Portal.baseUrl, executes it synchronously and turns
 * the JSON reply into model objects. A non-2xx reply becomes an ApiException whose text comes from
 * parseError. The access token lives in the shared tokenStore. Login, signup and phone
 * confirmation only return a token, while switchCompany, acceptInviteLoggedIn and parseMeSession
 * write new tokens into the store themselves. Most authorized calls go through authorizedGet,
 * authorizedPost or authorizedPatch and the parse* functions, and these throw before any network
 * work when no token is stored.
 */
package ru.zalvitor.requests.data

import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one OkHttp client and the token store for every call. The token is read from the store on
 * each authorized request, so a token written by one method is picked up by the next call.
 */
class Api(
    internal val tokenStore: TokenStore,
) {
    /**
     * One client instance serves every request here, so its connection pool is shared. Calls use
     * blocking execute(), and the public methods wrap them in withContext(Dispatchers.IO).
     */
    internal val client = OkHttpClient()
    /**
     * Media type for JSON bodies. registerDeviceToken builds its own type without the charset.
     */
    internal val json = "application/json; charset=utf-8".toMediaType()

    /**
     * Returns the stored token unchanged; null means no session has been stored.
     */
    fun bearerToken(): String? = tokenStore.accessToken

    /**
     * Posts the credentials without an Authorization header and returns the accessToken field. The
     * token is returned to the caller and is not written to tokenStore here.
     */
    suspend fun login(loginId: String, password: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("loginId", loginId)
            .put("password", password)
            .toString()
            .toRequestBody(json)
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/auth/mobile/login")
            .post(body)
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            // A success reply without accessToken makes getString throw JSONException rather than
            // ApiException.
            val o = JSONObject(text)
            o.getString("accessToken")
        }
    }

    /**
     * Makes the same call as getMeSession, but a session whose context is null (no active company)
     * becomes an ApiException with a user-facing message. Callers of getMe therefore always
     * receive a non-null context.
     */
    suspend fun getMe(): MeContext {
        val session = getMeSession()
        return session.context ?: throw ApiException("Нет активной компании. Создайте организацию в браузере или дождитесь приглашения.")
    }

    /** Содержимое /api/me: активная компания и список доступных организаций. */
    suspend fun getMeSession(): MeSession = withContext(Dispatchers.IO) {
        // authorizedGet picks JSONArray or JSONObject from the first character of the body; this
        // endpoint is read as an object.
        val parsed = authorizedGet("${Portal.baseUrl}/api/me")
        parseMeSession(parsed as JSONObject)
    }

    /**
     * Checks for the newest Android build without authorization. The optional fields map blank
     * values to null, so an empty releaseNotes or apkSha256 reads as absent, and mandatory
     * defaults to false.
     */
    suspend fun getAndroidLatest(): AndroidLatestRelease = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/app/android/latest")
            .get()
            .build()
        // The response is closed by use even when the status check or the JSON parse throws.
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            val o = JSONObject(text)
            AndroidLatestRelease(
                versionCode = o.getInt("versionCode"),
                versionName = o.getString("versionName"),
                apkUrl = o.getString("apkUrl"),
                releaseNotes = o.optString("releaseNotes").takeIf { it.isNotBlank() },
                mandatory = o.optBoolean("mandatory", false),
                apkSha256 = o.optString("apkSha256").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Streams the body straight into targetFile in 64 KiB chunks, creating parent directories
     * first; outputStream truncates any existing file. onProgress receives copied/total, e.g.
     * 65536 bytes copied of 262144 gives 0.25.
     */
    suspend fun downloadApk(url: String, targetFile: File, onProgress: ((Float) -> Unit)? = null) = withContext(Dispatchers.IO) {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw ApiException("Не удалось скачать APK (HTTP ${res.code})")
            val body = res.body ?: throw ApiException("Пустой ответ при скачивании APK")
            // contentLength() returns -1 when the length is unknown. Any non-positive length is
            // mapped to -1, which turns off progress callbacks in the loop below instead of
            // dividing by zero.
            val total = body.contentLength().takeIf { it > 0 } ?: -1L
            targetFile.parentFile?.mkdirs()
            targetFile.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream; a return of 0 also ends the loop here.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        copied += n
                        // Progress is reported after each write on the IO dispatcher's thread, not
                        // on the caller's thread.
                        if (total > 0) onProgress?.invoke(copied.toFloat() / total.toFloat())
                    }
                }
            }
        }
    }

    /**
     * Works in two steps. It posts the company id to exchange the current token and stores the
     * accessToken from the reply. It then calls getMeSession, which reads the new token, so the
     * returned session reflects the switched company.
     */
    suspend fun switchCompany(companyId: String): MeSession = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("companyId", companyId)
            .toString()
            .toRequestBody(json)
        
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/auth/switch-company")
            .addHeader("Authorization", "Bearer ${tokenStore.accessToken}")
            .post(body)
            .build()
            
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            
            // Сервер вернул новый accessToken. Обновляем его!
            val parsed = JSONObject(text)
            // Must run before getMeSession below, because that call takes its Authorization header
            // from the store.
            tokenStore.accessToken = parsed.getString("accessToken")
        }
        
        // После успешного обмена токена забираем свежую сессию
        getMeSession()
    }

    /**
     * Trims name, email and phone but sends the password unchanged, so spaces inside or around it
     * are kept. Returns the accessToken without storing it.
     */
    suspend fun signupRegister(name: String, email: String, phone: String, password: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("name", name.trim())
            .put("email", email.trim())
            .put("phone", phone.trim())
            .put("password", password)
            .toString()
            .toRequestBody(json)
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/auth/mobile/signup-register")
            .post(body)
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            JSONObject(text).getString("accessToken")
        }
    }

    /**
     * Starts phone verification and returns nothing from the reply. Unlike verifyPhoneConfirm, the
     * phone is sent untrimmed.
     */
    suspend fun verifyPhoneRequest(phone: String) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("phone", phone)
            .put("purpose", "verify_phone")
        postJson("${Portal.baseUrl}/api/auth/verify-phone/request", body)
    }

    /**
     * Sends the same fields plus fallback_channel to the request-sms endpoint.
     */
    suspend fun verifyPhoneRequestSms(phone: String, fallbackChannel: String) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("phone", phone)
            .put("purpose", "verify_phone")
            .put("fallback_channel", fallbackChannel)
        postJson("${Portal.baseUrl}/api/auth/verify-phone/request-sms", body)
    }

    /**
     * Trims phone and code, sends the same purpose constant as the request calls, and returns the
     * accessToken from the reply without storing it.
     */
    suspend fun verifyPhoneConfirm(phone: String, code: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("phone", phone.trim())
            .put("purpose", "verify_phone")
            .put("code", code.trim())
            .toString()
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/auth/verify-phone/confirm")
            .post(body.toRequestBody(json))
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            JSONObject(text).getString("accessToken")
        }
    }

    /**
     * Helper for JSON posts without a token. The reply body is read only to build the error
     * message when the status is not successful.
     */
    private fun postJson(url: String, body: JSONObject) {
        val req = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(json))
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        }
    }

    /**
     * Turns a /api/me object into a MeSession and has side effects: a non-blank accessToken in the
     * reply replaces the stored one. When activeCompany is absent it returns early with a null
     * context and a null company name, and RoleLabels.update is not called.
     */
    internal fun parseMeSession(o: JSONObject): MeSession {
        // Сервер мог вернуть новый токен — сохраняем его.
        val newToken = o.optString("accessToken")
        // optString yields "" for a missing key, so only a non-blank value overwrites the stored
        // token.
        if (newToken.isNotBlank()) tokenStore.accessToken = newToken
        // 1. Извлекаем доступные компании
        val companies = mutableListOf<CompanyOption>()
        val companiesArr = o.optJSONArray("companies")
        if (companiesArr != null) {
            // Every company entry must have id, name, memberId and role. A missing key throws
            // JSONException and fails the whole session parse.
            for (i in 0 until companiesArr.length()) {
                val c = companiesArr.getJSONObject(i)
                companies.add(CompanyOption(
                    id = c.getString("id"),
                    name = c.getString("name"),
                    memberId = c.getString("memberId"),
                    role = c.getString("role"),
                ))
            }
        }

        // Defaults are the dash for the name and empty for the email; the early return below uses
        // these values.
        val globalName = o.optString("name", "—")
        val globalEmail = o.optString("email", "")

        // 2. Извлекаем активную компанию (если есть)
        val ac = o.optJSONObject("activeCompany")
            ?: return MeSession(null, companies, null, globalName, globalEmail)

        // departmentIds is optional; when absent the list stays empty.
        val deptIds = mutableListOf<String>()
        ac.optJSONArray("departmentIds")?.let { da ->
            for (i in 0 until da.length()) deptIds.add(da.getString(i))
        }
        // Кастомные названия ролей: передаём в RoleLabels и кладём в MeContext.roleLabels.
        val roleLabelsJson = ac.optJSONObject("roleLabels")
        // Receives null when the active company has no roleLabels object.
        RoleLabels.update(roleLabelsJson)
        // Missing policy fields fall back to the defaults written here, e.g. submissionMode
        // "heads" and maxDepartmentsPerRequest 3. role, memberId and id are required. phone is
        // read from the top-level object, not from activeCompany.
        val ctx = MeContext(
            role = ac.getString("role"),
            memberId = ac.getString("memberId"),
            phone = o.optString("phone").takeIf { it.isNotBlank() },
            companyId = ac.getString("id"),
            departmentIds = deptIds,
            submissionMode = ac.optString("submissionMode", "heads"),
            editPolicy = ac.optString("editPolicy", "match_submission"),
            departmentAssignmentMode = ac.optString("departmentAssignmentMode", "up_to_two"),
            maxDepartmentsPerRequest = ac.optInt("maxDepartmentsPerRequest", 3),
            urgentPolicy = ac.optString("urgentPolicy", "admin_only"),
            headOnlyOwnObject = ac.optBoolean("headOnlyOwnObject", false),
            executorStatusMode = ac.optString("executorStatusMode", "detailed"),
            roleLabels = roleLabelsJson?.let { obj ->
                buildMap {
                    // Only these five role codes are copied. Other keys are ignored and blank
                    // labels are dropped, so {"head":" Foreman ","viewer":""} becomes
                    // {head=Foreman}.
                    listOf("owner", "company_admin", "head", "executor", "viewer").forEach { code ->
                        val v = obj.optString(code, "").trim()
                        if (v.isNotEmpty()) put(code, v)
                    }
                }
            } ?: emptyMap(),
        )

        // companyName comes from the active company, separate from the user's own name read from
        // the top level.
        val activeName = ac.optString("name", "—")
        // Reads the same top-level fields as globalName and globalEmail above, with the same
        // defaults.
        val parsedName = o.optString("name", "—")
        val parsedEmail = o.optString("email", "")

        return MeSession(
            context = ctx,
            companies = companies,
            companyName = activeName,
            globalName = parsedName,
            globalEmail = parsedEmail
        )
    }

    /**
     * Requires a stored token before building the request. Trims the reason and returns the
     * updated request parsed from the reply's request object.
     */
    suspend fun cancelRequest(requestId: String, reason: String): RequestDetail = withContext(Dispatchers.IO) {
        val body = JSONObject().put("reason", reason.trim()).toString().toRequestBody(json)
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/cancel")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            val o = JSONObject(text).getJSONObject("request")
            parseRequestDetail(o)
        }
    }

    /**
     * Sends a PATCH with the editable fields. departmentIds is serialized as a JSON array, and
     * objectId is left out of the body when null rather than sent as JSON null.
     */
    suspend fun updateRequest(
        requestId: String,
        placeText: String,
        message: String,
        urgency: String,
        departmentIds: List<String>,
        objectId: String? = null,
    ): RequestDetail = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("placeText", placeText.trim())
            .put("message", message.trim())
            .put("urgency", urgency)
            .put("departmentIds", JSONArray(departmentIds))
            .apply { if (objectId != null) put("objectId", objectId) }
            .toString()
            .toRequestBody(json)
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/edit")
            .patch(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            val o = JSONObject(text).getJSONObject("request")
            parseRequestDetail(o)
        }
    }

    /**
     * Reads the members array from the response object; a missing array gives an empty list.
     */
    suspend fun listMembers(companyId: String): List<MemberRef> = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/companies/$companyId/members")
        val obj = parsed as JSONObject
        val arr = obj.optJSONArray("members") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            val name = m.optString("name", "").trim()
            val email = m.optString("email", "").trim()
            val inviteLabel = m.optString("inviteLabel").takeIf { it.isNotBlank() }
            // Пустое имя, «—» или «ожидает…» заменяем подписью приглашения, e-mail или «Участник».
            val displayName = when {
                name.isNotBlank() && name != "—" && !name.contains("ожидает") -> name
                inviteLabel != null -> inviteLabel
                email.isNotBlank() -> email
                else -> "Участник"
            }
            // id is required; a member without it throws JSONException and aborts the whole list.
            MemberRef(id = m.getString("id"), name = displayName)
        }
    }

    /**
     * Expects a top-level array. An object reply yields an empty list rather than an error.
     */
    suspend fun listObjects(companyId: String): List<CompanyObjectRef> = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/companies/$companyId/objects")
        val arr = parsed as? JSONArray ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Head fields map blank values to null, while address stays "" when absent.
            CompanyObjectRef(
                id = o.getString("id"),
                name = o.getString("name"),
                address = o.optString("address", ""),
                headMemberId = o.optString("headMemberId").takeIf { it.isNotBlank() },
                headDisplayName = o.optString("headDisplayName").takeIf { it.isNotBlank() },
                headContactPhone = o.optString("headContactPhone").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Adds optional fields only when given: objectId and customerMemberId when non-null, and
     * contactPhone when non-blank, trimmed. Returns the created request from the reply's request
     * object.
     */
    suspend fun createRequest(
        placeText: String,
        message: String,
        urgency: String,
        departmentIds: List<String>,
        objectId: String? = null,
        customerMemberId: String? = null,
        contactPhone: String? = null,
    ): RequestDetail = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("placeText", placeText.trim())
            .put("message", message.trim())
            .put("urgency", urgency)
            .put("departmentIds", JSONArray(departmentIds))
            .apply {
                if (objectId != null) put("objectId", objectId)
                if (customerMemberId != null) put("customerMemberId", customerMemberId)
                if (!contactPhone.isNullOrBlank()) put("contactPhone", contactPhone.trim())
            }
            .toString()
            .toRequestBody(json)
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            val o = JSONObject(text).getJSONObject("request")
            parseRequestDetail(o)
        }
    }

    /**
     * As in listObjects, a non-array reply yields an empty list; every department needs id and
     * name.
     */
    suspend fun listDepartments(companyId: String): List<DepartmentRef> = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/companies/$companyId/departments")
        val arr = parsed as? JSONArray ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            DepartmentRef(id = o.getString("id"), name = o.getString("name"))
        }
    }

    /** Регистрирует FCM-токен на сервере. */
    suspend fun registerDeviceToken(fcmToken: String) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("token", fcmToken)
            .put("platform", "android")
            .toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/me/device-tokens")
            .addHeader("Authorization", "Bearer ${tokenStore.accessToken}")
            .post(body)
            .build()
        // The response is closed without being read or checked, so HTTP error statuses return
        // normally. I/O exceptions from execute still propagate.
        client.newCall(req).execute().use { /* ошибки игнорируются */ }
    }

    /**
     * Pages through /api/requests 100 rows at a time and returns all rows in one list. For
     * example, pages of 100, 100 and 37 rows with hasMore true, true, false use offsets 0, 100 and
     * 200 and return 237 rows.
     */
    suspend fun listRequests(filters: RequestListFilters = RequestListFilters()): List<RequestRow> =
        withContext(Dispatchers.IO) {
            val all = mutableListOf<RequestRow>()
            var offset = 0
            val pageSize = 100
            while (true) {
                val url = requestsListUrl(filters, pageSize, offset)
                val parsed = authorizedGet(url)
                // A non-object reply or a missing requests array ends paging and keeps the rows
                // already collected.
                val obj = parsed as? JSONObject ?: break
                val arr = obj.optJSONArray("requests") ?: break
                for (i in 0 until arr.length()) {
                    all.add(parseRequestRow(arr.getJSONObject(i)))
                }
                val hasMore = obj.optBoolean("hasMore", false)
                // An empty page also stops the loop, so a server that keeps reporting hasMore
                // cannot cause endless requests at the same offset.
                if (!hasMore || arr.length() == 0) break
                // The offset advances by the number of rows actually received rather than by
                // pageSize, so a short page still lines up the next request.
                offset += arr.length()
            }
            all
        }

    /**
     * Builds the query with HttpUrl so that values are percent-encoded. Only filters that are set
     * are added, and sort is left out when it is "default".
     */
    private fun requestsListUrl(filters: RequestListFilters, limit: Int, offset: Int): String {
        val builder = "${Portal.baseUrl}/api/requests".toHttpUrl().newBuilder()
        if (filters.urgent) builder.addQueryParameter("urgent", "true")
        if (filters.mine) builder.addQueryParameter("mine", "true")
        filters.departmentId?.let { builder.addQueryParameter("department_id", it) }
        filters.status?.let { builder.addQueryParameter("status", it) }
        if (filters.sort != "default") builder.addQueryParameter("sort", filters.sort)
        if (filters.repeat) builder.addQueryParameter("repeat", "true")
        if (filters.cancelled) builder.addQueryParameter("cancelled", "true")
        filters.objectId?.let { builder.addQueryParameter("object_id", it) }
        filters.customerMemberId?.let { builder.addQueryParameter("customer_member_id", it) }
        if (filters.pendingModeration) builder.addQueryParameter("moderation", "pending_admin")
        // The period maps to optional from and to bounds; a null side is left out of the query.
        val (from, to) = RequestFilterPeriod.toIsoRange(filters.period)
        from?.let { builder.addQueryParameter("from", it) }
        to?.let { builder.addQueryParameter("to", it) }
        // limit and offset are always sent, after the filters.
        builder.addQueryParameter("limit", limit.toString())
        builder.addQueryParameter("offset", offset.toString())
        return builder.build().toString()
    }

    /**
     * Unwraps the request object from the reply. parseRequestDetail requires a departments array
     * in it.
     */
    suspend fun getRequest(id: String): RequestDetail = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/requests/$id")
        val o = parsed as JSONObject
        val req = o.getJSONObject("request")
        parseRequestDetail(req)
    }

    /**
     * The plan object is required; name and allowRequestPhotos default to the dash and false.
     */
    suspend fun getSubscription(companyId: String): SubscriptionInfo = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/companies/$companyId/subscription")
        val plan = (parsed as JSONObject).getJSONObject("plan")
        SubscriptionInfo(
            planName = plan.optString("name", "—"),
            allowRequestPhotos = plan.optBoolean("allowRequestPhotos", false),
        )
    }

    /**
     * Builds one multipart form in which each pair becomes a part under its given field name.
     * Every part gets the filename photo.jpg and keeps its RequestBody's content type. Nothing
     * from a success reply is returned.
     */
    suspend fun uploadAttachments(requestId: String, parts: List<Pair<String, RequestBody>>) =
        withContext(Dispatchers.IO) {
            val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            parts.forEach { (name, body) ->
                multipart.addFormDataPart(name, "photo.jpg", body)
            }
            val requestMultipart = multipart.build()
            // A missing session throws here, after the body is built but before any network call.
            val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
            val req = Request.Builder()
                .url("${Portal.baseUrl}/api/requests/$requestId/attachments")
                .post(requestMultipart)
                .addHeader("Authorization", "Bearer $token")
                .build()
            client.newCall(req).execute().use { res ->
                val text = res.body?.string().orEmpty()
                if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            }
        }

    /**
     * Sends a DELETE with the bearer token. It returns normally on success and throws the parsed
     * server message on failure.
     */
    suspend fun deleteAttachment(requestId: String, attachmentId: String) = withContext(Dispatchers.IO) {
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/attachments/$attachmentId")
            .delete()
            .addHeader("Authorization", "Bearer $token")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        }
    }

    /**
     * Sends an empty JSON object to the approve action.
     */
    suspend fun approveModeration(requestId: String): RequestDetail = withContext(Dispatchers.IO) {
        moderationAction(requestId, "approve", JSONObject())
    }

    suspend fun rejectModeration(requestId: String, reason: String): RequestDetail = withContext(Dispatchers.IO) {
        val body = JSONObject().put("reason", reason.trim())
        moderationAction(requestId, "reject", body)
    }

    /**
     * Shared by approve and reject; the action name becomes the last path segment. The token null
     * check sits inside the header expression, so a missing session throws while the request is
     * being built. The call blocks and relies on the caller's IO context.
     */
    private fun moderationAction(requestId: String, action: String, body: JSONObject): RequestDetail {
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/moderation/$action")
            .post(body.toString().toRequestBody(json))
            .addHeader("Authorization", "Bearer ${tokenStore.accessToken ?: throw ApiException("Нет сессии")}")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            // Returning from inside use still closes the response before the value leaves the
            // function.
            return parseRequestDetail(JSONObject(text).getJSONObject("request"))
        }
    }

    /**
     * Sends a DELETE with the bearer token; the reply is read only for error text.
     */
    suspend fun deleteComment(requestId: String, commentId: String) = withContext(Dispatchers.IO) {
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/comments/$commentId")
            .delete()
            .addHeader("Authorization", "Bearer $token")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        }
    }

    /**
     * Trims the comment text. The reply may wrap the comment in a comment field or be the comment
     * itself, and both shapes go to parseComment.
     */
    suspend fun addComment(requestId: String, body: String): RequestComment = withContext(Dispatchers.IO) {
        val bodyJson = JSONObject()
            .put("body", body.trim())
            .toString()
            .toRequestBody(json)
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/comments")
            .post(bodyJson)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            val parsed = JSONObject(text)
            val obj = parsed.optJSONObject("comment") ?: parsed
            parseComment(obj)
        }
    }

    /**
     * PATCHes one department's status on a request. undoDone is sent only when true, and comment
     * only when non-blank, trimmed. Returns the whole updated request.
     */
    suspend fun updateDepartmentStatus(
        requestId: String,
        departmentId: String,
        status: String,
        undoDone: Boolean = false,
        comment: String? = null,
    ): RequestDetail = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("status", status)
            .apply {
                if (undoDone) put("undoDone", true)
                if (!comment.isNullOrBlank()) put("comment", comment.trim())
            }
            .toString()
            .toRequestBody(json)
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/requests/$requestId/departments/$departmentId/status")
            .patch(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            val o = JSONObject(text).getJSONObject("request")
            parseRequestDetail(o)
        }
    }

    /**
     * limit is appended to the query string directly. A missing announcements array gives an empty
     * list, and unreadCount defaults to 0.
     */
    suspend fun listAnnouncementsInbox(limit: Int = 32): AnnouncementsInbox = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/announcements/inbox?limit=$limit")
        val o = parsed as JSONObject
        val arr = o.optJSONArray("announcements") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val row = arr.getJSONObject(i)
            // id, title, body and createdAt are required; a blank or absent readAt maps to null.
            AnnouncementItem(
                id = row.getString("id"),
                title = row.getString("title"),
                body = row.getString("body"),
                urgency = row.optString("urgency", "standard"),
                createdAt = row.getString("createdAt"),
                authorName = row.optString("authorName", "—"),
                readAt = row.optString("readAt").takeIf { it.isNotBlank() },
            )
        }
        AnnouncementsInbox(
            announcements = items,
            unreadCount = o.optInt("unreadCount", 0),
        )
    }

    /**
     * Sends an empty JSON object as the PATCH body. Unlike markAnnouncementRead it uses the
     * company announcements path and no companyId.
     */
    suspend fun markCompanyAnnouncementRead(announcementId: String) = withContext(Dispatchers.IO) {
        authorizedPatch(
            "${Portal.baseUrl}/api/announcements/$announcementId/read",
            JSONObject().toString().toRequestBody(json),
        )
    }

    /**
     * Returns the parsed items plus two counters, each defaulting to 0 when absent.
     */
    suspend fun getNotificationsInbox(limit: Int = 24): NotificationsInbox = withContext(Dispatchers.IO) {
        val parsed = authorizedGet("${Portal.baseUrl}/api/me/notifications/inbox?limit=$limit")
        val o = parsed as JSONObject
        val arr = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            parseInboxItem(arr.getJSONObject(i))
        }
        NotificationsInbox(
            items = items,
            unreadCount = o.optInt("unreadCount", 0),
            companyUnreadCount = o.optInt("companyUnreadCount", 0),
        )
    }

    suspend fun markNotificationRead(notificationId: String) = withContext(Dispatchers.IO) {
        authorizedPatch(
            "${Portal.baseUrl}/api/me/notifications/$notificationId/read",
            JSONObject().toString().toRequestBody(json),
        )
    }

    /**
     * companyId is URL-encoded by hand because this URL is built by string concatenation.
     */
    suspend fun markAnnouncementRead(announcementId: String, companyId: String) = withContext(Dispatchers.IO) {
        authorizedPatch(
            "${Portal.baseUrl}/api/me/announcements/$announcementId/read?companyId=${URLEncoder.encode(companyId, "UTF-8")}",
            JSONObject().toString().toRequestBody(json),
        )
    }

    /**
     * POSTs a literal empty JSON object.
     */
    suspend fun markAllNotificationsRead() = withContext(Dispatchers.IO) {
        authorizedPost(
            "${Portal.baseUrl}/api/me/notifications/read-all",
            "{}".toRequestBody(json),
        )
    }

    /**
     * Declines the invite identified by memberId with an empty JSON body.
     */
    suspend fun declinePendingInvite(memberId: String) = withContext(Dispatchers.IO) {
        authorizedPost(
            "${Portal.baseUrl}/api/me/pending-invites/$memberId/decline",
            "{}".toRequestBody(json),
        )
    }

    // Принятие приглашения уже вошедшим пользователем; новый accessToken сохраняется.
    suspend fun acceptInviteLoggedIn(token: String): String = withContext(Dispatchers.IO) {
        val body = "{}".toRequestBody(json)
        // Uses two tokens: the invite token goes into the path and the stored session token into
        // the Authorization header.
        val httpToken = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url("${Portal.baseUrl}/api/member-invite/$token/accept-logged-in")
            .post(body)
            .addHeader("Authorization", "Bearer $httpToken")
            .addHeader("Content-Type", "application/json")
            .build()
        // The body text is returned out of use, so the response is closed before the token is
        // parsed and stored.
        val text = client.newCall(req).execute().use { res ->
            val txt = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(txt, res.code))
            txt
        }
        val accessToken = JSONObject(text).getString("accessToken")
        tokenStore.accessToken = accessToken
        accessToken
    }

    /**
     * id, kind, title, body and createdAt are required. Every other field maps a blank or missing
     * value to null, so presence can be tested against null.
     */
    private fun parseInboxItem(o: JSONObject): InboxItem = InboxItem(
        id = o.getString("id"),
        kind = o.getString("kind"),
        title = o.getString("title"),
        body = o.getString("body"),
        createdAt = o.getString("createdAt"),
        readAt = o.optString("readAt").takeIf { it.isNotBlank() },
        authorName = o.optString("authorName").takeIf { it.isNotBlank() },
        urgency = o.optString("urgency").takeIf { it.isNotBlank() },
        requestId = o.optString("requestId").takeIf { it.isNotBlank() },
        requestNumber = o.optString("requestNumber").takeIf { it.isNotBlank() },
        announcementId = o.optString("announcementId").takeIf { it.isNotBlank() },
        inviteUrl = o.optString("inviteUrl").takeIf { it.isNotBlank() },
        inviteToken = o.optString("inviteToken").takeIf { it.isNotBlank() },
        companyId = o.optString("companyId").takeIf { it.isNotBlank() },
        companyName = o.optString("companyName").takeIf { it.isNotBlank() },
        memberId = o.optString("memberId").takeIf { it.isNotBlank() },
    )

    /**
     * Throws the no-session ApiException before any network call when no token is stored. The
     * reply body is read only for error text.
     */
    private fun authorizedPatch(url: String, body: RequestBody) {
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url(url)
            .patch(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        }
    }

    /**
     * Returns a JSONArray when the body, after leading whitespace, starts with "[" and a
     * JSONObject otherwise, so callers cast to the shape they expect. An empty success body goes
     * to JSONObject and throws JSONException.
     */
    internal fun authorizedGet(url: String): Any? {
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .get()
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
            return if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        }
    }

    /**
     * Unlike authorizedPatch, it adds no explicit Content-Type header, so the body's own media
     * type is sent.
     */
    internal fun authorizedPost(url: String, body: RequestBody) {
        val token = tokenStore.accessToken ?: throw ApiException("Нет сессии")
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()
        client.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            if (!res.isSuccessful) throw ApiException(parseError(text, res.code))
        }
    }

    /**
     * Each entry needs departmentId and status. doneAt and acceptedAt map blank values to null,
     * and isRepeat defaults to false.
     */
    private fun parseDepartments(dep: JSONArray): List<RequestDepartmentRow> =
        (0 until dep.length()).map { i ->
            val d = dep.getJSONObject(i)
            RequestDepartmentRow(
                departmentId = d.getString("departmentId"),
                status = d.getString("status"),
                doneAt = d.optString("doneAt").takeIf { it.isNotBlank() },
                acceptedAt = d.optString("acceptedAt").takeIf { it.isNotBlank() },
                isRepeat = d.optBoolean("isRepeat", false),
            )
        }

    /**
     * In list rows, departments, comments and attachments are all optional. The counts fall back
     * to the sizes of the parsed arrays, so a row with 2 comments and no commentCount reports 2.
     * cancelled is true only when cancelledAt is present and not JSON null.
     */
    private fun parseRequestRow(o: JSONObject): RequestRow {
        val dep = o.optJSONArray("departments")
        val comments = parseComments(o.optJSONArray("comments"))
        val attachments = parseAttachments(o.optJSONArray("attachments"))
        return RequestRow(
            id = o.getString("id"),
            number = o.optString("number", "—"),
            addressText = o.optString("addressText", ""),
            message = o.optString("message", ""),
            urgency = o.optString("urgency", "standard"),
            moderationStatus = o.optString("moderationStatus", "approved"),
            cancelled = o.has("cancelledAt") && !o.isNull("cancelledAt"),
            repeatCount = o.optInt("repeatCount", 0),
            departments = dep?.let { parseDepartments(it) } ?: emptyList(),
            comments = comments,
            attachments = attachments,
            commentCount = o.optInt("commentCount", comments.size),
            attachmentCount = o.optInt("attachmentCount", attachments.size),
        )
    }

    /**
     * id and body are required; authorMemberId maps blank to null and createdAt defaults to "".
     */
    internal fun parseComment(o: JSONObject): RequestComment = RequestComment(
        id = o.getString("id"),
        authorName = o.optString("authorName", "—"),
        body = o.getString("body"),
        createdAt = o.optString("createdAt", ""),
        authorMemberId = o.optString("authorMemberId").takeIf { it.isNotBlank() },
    )

    /**
     * A missing array gives an empty list instead of failing.
     */
    private fun parseComments(arr: JSONArray?): List<RequestComment> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i -> parseComment(arr.getJSONObject(i)) }
    }

    /**
     * Unlike parseRequestRow, a departments array is required here and getJSONArray throws when it
     * is missing. cancelled is true only when cancelledAt exists and is not JSON null.
     */
    internal fun parseRequestDetail(o: JSONObject): RequestDetail {
        val dep = o.getJSONArray("departments")
        return RequestDetail(
            id = o.getString("id"),
            number = o.optString("number", "—"),
            objectId = o.optString("objectId").takeIf { it.isNotBlank() },
            addressText = o.optString("addressText", ""),
            message = o.optString("message", ""),
            contactPhone = o.optString("contactPhone", ""),
            customerName = o.optString("customerName").takeIf { it.isNotBlank() },
            createdByMemberId = o.optString("createdByMemberId").takeIf { it.isNotBlank() },
            customerMemberId = o.optString("customerMemberId").takeIf { it.isNotBlank() },
            urgency = o.optString("urgency", "standard"),
            moderationStatus = o.optString("moderationStatus", "approved"),
            moderationRejectReason = o.optString("moderationRejectReason").takeIf { it.isNotBlank() },
            cancelled = o.has("cancelledAt") && !o.isNull("cancelledAt"),
            cancelReason = o.optString("cancelReason").takeIf { it.isNotBlank() },
            repeatCount = o.optInt("repeatCount", 0),
            departments = parseDepartments(dep),
            comments = parseComments(o.optJSONArray("comments")),
            attachments = parseAttachments(o.optJSONArray("attachments")),
        )
    }

    /**
     * A missing mimeType defaults to image/jpeg and a missing size to 0. url and thumbUrl stay ""
     * when absent.
     */
    private fun parseAttachments(arr: JSONArray?): List<RequestAttachment> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val a = arr.getJSONObject(i)
            RequestAttachment(
                id = a.getString("id"),
                mimeType = a.optString("mimeType", "image/jpeg"),
                sizeBytes = a.optInt("sizeBytes", 0),
                url = a.optString("url", ""),
                thumbUrl = a.optString("thumbUrl", ""),
                uploadedByMemberId = a.optString("uploadedByMemberId").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * Turns an error body into a message. plan_limit codes map to fixed texts by limit kind.
     * Otherwise message is used as a string, or joined with "; " when it is an array, e.g.
     * ["a","b"] gives "a; b".
     */
    internal fun parseError(text: String, code: Int): String {
        return try {
            val o = JSONObject(text)
            // Тариф-лимит — отдельный формат, обогащаем понятным сообщением.
            if (o.optString("code") == "plan_limit") {
                // An unknown limit value still yields the generic tariff-limit text.
                return when (o.optString("limit")) {
                    "objects" -> "Достигнут лимит объектов по тарифу"
                    "photos" -> "Фото в заявках доступны на платном тарифе"
                    "members" -> "Достигнут лимит сотрудников по тарифу"
                    else -> "Лимит тарифа"
                }
            }
            // opt returns the raw value, so a missing message, or one that is a number or an
            // object, falls back to the HTTP code text, e.g. "HTTP 500".
            when (val m = o.opt("message")) {
                is String -> m
                is JSONArray -> (0 until m.length()).joinToString("; ") { m.getString(it) }
                else -> "HTTP $code"
            }
        } catch (_: Exception) {
            // Reached when the body is not JSON. The raw text is returned, and an empty or blank
            // body becomes "HTTP <code>".
            text.ifBlank { "HTTP $code" }
        }
    }
}
