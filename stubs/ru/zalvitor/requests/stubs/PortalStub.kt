// Stand-in for the portal server (the real one cannot be reached here); serves, in memory from
// stubs/seed.json, the endpoints data/Api.kt calls.
//
// Seed accounts (every password is "secret1"):
//   owner@example.com     +79000000001  Ольга Петрова     owner of comp-a (m-a-owner), company_admin of comp-b (m-b-admin)
//   admin@example.com     +79000000002  Андрей Смирнов    company_admin of comp-a (m-a-admin)
//   head@example.com      +79000000003  Галина Иванова    head of comp-a (m-a-head), heads object o-north
//   executor@example.com  +79000000004  Евгений Кузнецов  executor of comp-a in d-plumb (m-a-exec);
//                                                          pending invite into comp-b (m-b-exec, token "invite-b-exec")
//   viewer@example.com    +79000000005  Вера Соколова     viewer of comp-a (m-a-viewer)
//   b-owner@example.com   +79000000006  Борис Белов       owner of comp-b (m-b-owner)
// comp-a «ООО «Альфа Сервис»»: photos allowed, admin_only submission and urgency, detailed executor mode, max 3
//   departments, headOnlyOwnObject; departments d-plumb Сантехника, d-elec Электрика, d-clean Уборка;
//   objects o-north (head m-a-head), o-store. Requests r-1..r-6 (numbers 1..6), see seed.json.
// comp-b «ИП Бета»: no photos, simple executor mode, max 1 department; department d-repair, object o-shop, request r-b1.
// Login picks the account's last used (else first) active company. Timestamps in the seed like "-3d", "-5h", "-40m"
// are relative to the server start.
package ru.zalvitor.requests.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Random
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

private class Fail(val code: Int, val body: JSONObject) : Exception(body.toString())
private fun fail(code: Int, message: String): Nothing = throw Fail(code, JSONObject().put("message", message))
private class Bytes(val mime: String, val data: ByteArray)

private const val HOUR_MS = 3_600_000L
private val ADMINS = setOf("owner", "company_admin")
private val FLOW = listOf("new", "accepted", "in_progress", "done")
private val LABELS = mapOf(
    "new" to "Новая", "accepted" to "Принята", "in_progress" to "В работе",
    "done" to "Выполнена", "on_hold" to "Ожидание", "rejected" to "Отклонена",
)

private class Account(
    val id: String, val name: String, val email: String, val phone: String, val password: String,
    var phoneConfirmed: Boolean = true, var lastMemberId: String? = null,
)
private class Company(val id: String, val name: String, val plan: JSONObject, val settings: JSONObject)
private class Member(
    val id: String, val accountId: String, val companyId: String, val role: String,
    val departmentIds: List<String>, var status: String, val inviteToken: String?,
)
private class Dept(val id: String, val companyId: String, val name: String)
private class Obj(val id: String, val companyId: String, val name: String, val address: String, val headMemberId: String?)
private class Row(
    val departmentId: String, var status: String = "new", var acceptedAt: Instant? = null,
    var doneAt: Instant? = null, var isRepeat: Boolean = false,
)
private class Comment(val id: String, val memberId: String, val body: String, val createdAt: Instant)
private class Attachment(val id: String, val mime: String, val bytes: ByteArray, val uploadedBy: String)
private class Req(val id: String, val companyId: String, val number: Int, val createdBy: String, val createdAt: Instant) {
    var objectId: String? = null
    var placeText = ""
    var message = ""
    var contactPhone = ""
    var customer: String? = null
    var urgency = "standard"
    var moderation = "approved"
    var rejectReason: String? = null
    var cancelledAt: Instant? = null
    var cancelReason: String? = null
    var repeatCount = 0
    val rows = mutableListOf<Row>()
    val comments = mutableListOf<Comment>()
    val attachments = mutableListOf<Attachment>()
}
private class Announcement(
    val id: String, val companyId: String, val title: String, val body: String, val urgency: String,
    val createdAt: Instant, val authorMemberId: String, val readBy: MutableMap<String, Instant>,
)
private class Note(
    val id: String, val accountId: String, val companyId: String, val kind: String, val title: String,
    val body: String, val createdAt: Instant, var readAt: Instant?, val authorName: String?,
    val requestId: String?, val inviteMemberId: String?,
)
private class Session(val accountId: String, val memberId: String?)

private class Call(val ex: HttpExchange, val raw: ByteArray) {
    val method: String = ex.requestMethod.uppercase()
    val segs = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val json: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)) }
    val bearer: String? get() = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()

    /** "POST /api/requests/x/comments" against a pattern with "*" segments; returns the wildcard values. */
    fun match(pattern: String): List<String>? {
        val (pm, pp) = pattern.split(" ")
        val ps = pp.trim('/').split('/')
        if (pm != method || ps.size != segs.size) return null
        val out = mutableListOf<String>()
        for (i in ps.indices) if (ps[i] == "*") out += segs[i] else if (ps[i] != segs[i]) return null
        return out
    }
}

private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }
private fun JSONObject.str(key: String): String? = optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() }

/** "-3d" / "-5h" / "-40m" relative to now, or an ISO instant. */
private fun JSONObject.time(key: String): Instant? = str(key)?.let { v ->
    if (!v.startsWith("-")) return Instant.parse(v)
    val unit = when (v.last()) { 'd' -> 86_400L; 'h' -> 3_600L; 'm' -> 60L; else -> 1L }
    Instant.now().minusSeconds(v.drop(1).dropLast(1).toLong() * unit)
}

private fun normPhone(s: String): String {
    val d = s.filter { it.isDigit() }
    return when {
        d.length == 11 && (d[0] == '7' || d[0] == '8') -> "+7" + d.drop(1)
        d.length == 10 -> "+7$d"
        else -> "+$d"
    }
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

class PortalStub(seed: File = File("stubs/seed.json")) {
    private val accounts = LinkedHashMap<String, Account>()
    private val companies = LinkedHashMap<String, Company>()
    private val members = LinkedHashMap<String, Member>()
    private val departments = LinkedHashMap<String, Dept>()
    private val objects = LinkedHashMap<String, Obj>()
    private val reqs = LinkedHashMap<String, Req>()
    private val announcements = LinkedHashMap<String, Announcement>()
    private val notes = mutableListOf<Note>()
    private val tokens = HashMap<String, Session>()
    private val codes = LinkedHashMap<String, String>()
    private val devices = mutableListOf<String>()
    private var seq = 100
    private val random = SecureRandom()
    /**
     * The package served at app.apk is 300,000 pseudorandom bytes from a fixed seed, not an
     * installable APK, since a real APK is a ZIP archive; only the SHA-256 in the latest response,
     * taken over these same bytes, matches what is downloaded.
     */
    private val apk = ByteArray(300_000).also { Random(34).nextBytes(it) }
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"
    val phoneCodes: Map<String, String> get() = synchronized(this) { LinkedHashMap(codes) }
    val deviceTokens: List<String> get() = synchronized(this) { ArrayList(devices) }

    init {
        val s = JSONObject(seed.readText())
        s.optJSONArray("companies").objs().forEach {
            companies[it.getString("id")] = Company(it.getString("id"), it.getString("name"), it.getJSONObject("plan"), it.getJSONObject("settings"))
        }
        s.optJSONArray("accounts").objs().forEach {
            accounts[it.getString("id")] = Account(it.getString("id"), it.getString("name"), it.getString("email"),
                normPhone(it.getString("phone")), it.getString("password"))
        }
        s.optJSONArray("members").objs().forEach {
            members[it.getString("id")] = Member(it.getString("id"), it.getString("account"), it.getString("company"),
                it.getString("role"), it.optJSONArray("departmentIds").strings(), it.str("status") ?: "active", it.str("inviteToken"))
        }
        s.optJSONArray("departments").objs().forEach {
            departments[it.getString("id")] = Dept(it.getString("id"), it.getString("company"), it.getString("name"))
        }
        s.optJSONArray("objects").objs().forEach {
            objects[it.getString("id")] = Obj(it.getString("id"), it.getString("company"), it.getString("name"),
                it.optString("address"), it.str("head"))
        }
        s.optJSONArray("requests").objs().forEach { o ->
            val r = Req(o.getString("id"), o.getString("company"), o.getInt("number"), o.getString("createdBy"), o.time("createdAt")!!)
            r.objectId = o.str("object"); r.placeText = o.optString("place"); r.message = o.getString("message")
            r.customer = o.str("customer"); r.urgency = o.str("urgency") ?: "standard"
            r.moderation = o.str("moderation") ?: "approved"; r.rejectReason = o.str("rejectReason")
            r.cancelledAt = o.time("cancelledAt"); r.cancelReason = o.str("cancelReason"); r.repeatCount = o.optInt("repeatCount")
            r.contactPhone = o.str("contactPhone") ?: phoneOf(r.customer) ?: phoneOf(r.createdBy).orEmpty()
            o.optJSONArray("rows").objs().forEach {
                r.rows += Row(it.getString("dept"), it.getString("status"), it.time("acceptedAt"), it.time("doneAt"), it.optBoolean("isRepeat"))
            }
            o.optJSONArray("comments").objs().forEach {
                r.comments += Comment(it.getString("id"), it.getString("member"), it.getString("body"), it.time("createdAt")!!)
            }
            reqs[r.id] = r
        }
        s.optJSONArray("announcements").objs().forEach { o ->
            val at = o.time("createdAt")!!
            announcements[o.getString("id")] = Announcement(o.getString("id"), o.getString("company"), o.getString("title"),
                o.getString("body"), o.str("urgency") ?: "standard", at, o.getString("author"),
                o.optJSONArray("readBy").strings().associateWith { at }.toMutableMap())
        }
        s.optJSONArray("notifications").objs().forEach { o ->
            notes += Note(o.getString("id"), o.getString("account"), o.getString("company"), o.getString("kind"),
                o.getString("title"), o.getString("body"), o.time("createdAt")!!, o.time("readAt"), o.str("author"),
                o.str("request"), o.str("invite"))
        }
    }

    fun start(port: Int = 0): PortalStub {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val out: Any = try {
            val c = Call(ex, ex.requestBody.readBytes())
            synchronized(this) { route(c) }
        } catch (f: Fail) {
            f
        } catch (e: org.json.JSONException) {
            Fail(400, JSONObject().put("message", "Некорректный запрос: ${e.message}"))
        } catch (e: Exception) {
            Fail(500, JSONObject().put("message", "Ошибка сервера: $e"))
        }
        val (code, mime, bytes) = when (out) {
            is Fail -> Triple(out.code, "application/json; charset=utf-8", out.body.toString().toByteArray())
            is Bytes -> Triple(200, out.mime, out.data)
            else -> Triple(200, "application/json; charset=utf-8", out.toString().toByteArray())
        }
        ex.responseHeaders.set("Content-Type", mime)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ---- helpers ----

    private fun nextId(prefix: String) = "$prefix${++seq}"
    private fun ok() = JSONObject().put("ok", true)
    private fun accountOf(memberId: String?) = members[memberId]?.let { accounts[it.accountId] }
    private fun nameOf(memberId: String?) = accountOf(memberId)?.name
    private fun phoneOf(memberId: String?) = accountOf(memberId)?.phone
    private fun activeMembers(a: Account) = members.values.filter { it.accountId == a.id && it.status == "active" }
    private fun session(c: Call): Session = c.bearer?.let { tokens[it] } ?: fail(401, "Нет сессии")
    private fun account(c: Call): Account = accounts.getValue(session(c).accountId)
    private fun activeMember(s: Session): Member? = members[s.memberId]?.takeIf { it.status == "active" }
    private fun member(c: Call): Member = activeMember(session(c)) ?: fail(403, "Нет активной компании")
    private fun settings(m: Member) = companies.getValue(m.companyId).settings

    private fun issue(a: Account, m: Member?): JSONObject {
        val t = UUID.randomUUID().toString()
        tokens[t] = Session(a.id, m?.id)
        if (m != null) a.lastMemberId = m.id
        return JSONObject().put("accessToken", t)
    }

    private fun defaultMember(a: Account): Member? =
        activeMembers(a).let { ms -> ms.find { it.id == a.lastMemberId } ?: ms.firstOrNull() }

    private fun findAccount(loginId: String): Account? =
        if ('@' in loginId) accounts.values.find { it.email.equals(loginId, ignoreCase = true) }
        else normPhone(loginId).let { p -> accounts.values.find { it.phone == p } }

    private fun canSee(m: Member, r: Req): Boolean {
        if (r.companyId != m.companyId || m.status != "active") return false
        return when (m.role) {
            "owner", "company_admin", "viewer" -> true
            "head" -> r.createdBy == m.id || r.customer == m.id || objects[r.objectId]?.headMemberId == m.id
            "executor" -> r.moderation == "approved" && r.rows.any { it.departmentId in m.departmentIds }
            else -> false
        }
    }

    private fun visible(m: Member, id: String): Req = reqs[id]?.takeIf { canSee(m, it) } ?: fail(404, "Заявка не найдена")

    private fun canComment(m: Member, r: Req): Boolean {
        if (r.cancelledAt != null) return false
        val admin = m.role in ADMINS
        return when {
            r.moderation == "pending_admin" -> admin || (m.role == "head" && r.createdBy == m.id)
            r.moderation == "rejected" -> admin || r.createdBy == m.id
            admin -> true
            m.role == "head" -> r.createdBy == m.id || r.customer == m.id
            m.role == "executor" -> r.rows.any { it.departmentId in m.departmentIds }
            else -> false
        }
    }

    private fun canEdit(m: Member, r: Req): Boolean {
        if (r.cancelledAt != null) return false
        if (m.role in ADMINS) return true
        val author = r.createdBy == m.id || r.customer == m.id
        val started = r.rows.any { it.status in setOf("accepted", "in_progress", "done") }
        if (r.moderation == "pending_admin") return author || m.role == "head"
        return when (settings(m).optString("editPolicy")) {
            "match_submission" -> !started && author && m.role == "head"
            "author_until_in_progress" -> !started && author
            else -> false
        }
    }

    private fun canUndo(m: Member, r: Req, deptId: String) = m.role in ADMINS ||
        (m.role == "executor" && deptId in m.departmentIds) ||
        (m.role == "head" && (r.createdBy == m.id || r.customer == m.id))

    private fun aggregate(r: Req): String = when {
        r.cancelledAt != null -> "rejected"
        r.moderation == "pending_admin" -> "on_hold"
        r.moderation == "rejected" -> "rejected"
        r.rows.isEmpty() -> "in_progress"
        r.rows.all { it.status == "done" } -> "done"
        r.rows.all { it.status == "rejected" } -> "rejected"
        r.rows.all { it.status == "done" || it.status == "rejected" } -> "partial"
        else -> "in_progress"
    }

    /** A notification for every other account in the company that can see the request. */
    private fun notify(r: Req, actor: Member, kind: String, title: String, body: String) {
        val author = accounts.getValue(actor.accountId).name
        members.values.filter { it.accountId != actor.accountId && canSee(it, r) }.forEach {
            notes += Note(nextId("n-"), it.accountId, r.companyId, kind, title, body, Instant.now(), null, author, r.id, null)
        }
    }

    private fun addComment(r: Req, m: Member, body: String) =
        Comment(nextId("c-"), m.id, body, Instant.now()).also { r.comments += it }

    // ---- JSON ----

    private fun commentJson(c: Comment) = JSONObject().put("id", c.id).put("authorName", nameOf(c.memberId) ?: "—")
        .put("authorMemberId", c.memberId).put("body", c.body).put("createdAt", c.createdAt.toString())

    private fun attachmentJson(r: Req, a: Attachment): JSONObject {
        val base = "/api/requests/${r.id}/attachments/${a.id}"
        return JSONObject().put("id", a.id).put("mimeType", a.mime).put("sizeBytes", a.bytes.size)
            .put("url", "$base/file").put("thumbUrl", "$base/thumb").put("uploadedByMemberId", a.uploadedBy)
    }

    private fun reqJson(r: Req): JSONObject = JSONObject().apply {
        val obj = objects[r.objectId]
        put("id", r.id); put("number", r.number.toString()); put("companyId", r.companyId)
        if (obj != null) { put("objectId", obj.id); put("objectName", obj.name) }
        put("addressText", r.placeText)
        put("message", r.message); put("contactPhone", r.contactPhone)
        r.customer?.let { put("customerMemberId", it); put("customerName", nameOf(it)) }
        put("createdByMemberId", r.createdBy); put("createdByName", nameOf(r.createdBy))
        put("urgency", r.urgency); put("moderationStatus", r.moderation)
        r.rejectReason?.let { put("moderationRejectReason", it) }
        r.cancelledAt?.let { put("cancelledAt", it.toString()) }
        r.cancelReason?.let { put("cancelReason", it) }
        put("repeatCount", r.repeatCount); put("createdAt", r.createdAt.toString()); put("aggregateStatus", aggregate(r))
        put("departments", JSONArray(r.rows.map { row ->
            JSONObject().put("departmentId", row.departmentId).put("departmentName", departments[row.departmentId]?.name)
                .put("status", row.status).put("isRepeat", row.isRepeat).apply {
                    row.acceptedAt?.let { put("acceptedAt", it.toString()) }
                    row.doneAt?.let { put("doneAt", it.toString()) }
                }
        }))
        put("comments", JSONArray(r.comments.map { commentJson(it) })); put("commentCount", r.comments.size)
        put("attachments", JSONArray(r.attachments.map { attachmentJson(r, it) })); put("attachmentCount", r.attachments.size)
    }

    private fun detail(r: Req) = JSONObject().put("request", reqJson(r))

    private fun meJson(s: Session): JSONObject {
        val a = accounts.getValue(s.accountId)
        val o = JSONObject().put("id", a.id).put("name", a.name).put("email", a.email).put("phone", a.phone)
            .put("phoneConfirmed", a.phoneConfirmed)
            .put("companies", JSONArray(activeMembers(a).map {
                JSONObject().put("id", it.companyId).put("name", companies.getValue(it.companyId).name)
                    .put("memberId", it.id).put("role", it.role)
            }))
        activeMember(s)?.let { m ->
            val co = companies.getValue(m.companyId)
            o.put("activeCompany", JSONObject(co.settings.toString()).put("id", co.id).put("name", co.name)
                .put("role", m.role).put("memberId", m.id).put("departmentIds", JSONArray(m.departmentIds))
                // The company's object limit applies to heads only.
                .put("headOnlyOwnObject", m.role == "head" && co.settings.optBoolean("headOnlyOwnObject")))
        }
        return o
    }

    /** The account's inbox across its companies: notifications, pending invites and announcements. */
    private fun inbox(a: Account): List<Pair<Instant, JSONObject>> {
        val items = mutableListOf<Pair<Instant, JSONObject>>()
        val mine = activeMembers(a)
        for (n in notes) {
            if (n.accountId != a.id) continue
            val invite = n.inviteMemberId?.let { members[it] }
            if (n.kind == "member_invite" && (invite?.status != "invited" || n.readAt != null)) continue
            if (n.kind != "member_invite" && mine.none { it.companyId == n.companyId }) continue
            val o = JSONObject().put("id", n.id).put("kind", n.kind).put("title", n.title).put("body", n.body)
                .put("createdAt", n.createdAt.toString()).put("companyId", n.companyId)
                .put("companyName", companies[n.companyId]?.name).put("authorName", n.authorName)
            n.readAt?.let { o.put("readAt", it.toString()) }
            reqs[n.requestId]?.let { o.put("requestId", it.id).put("requestNumber", it.number.toString()) }
            if (invite != null) {
                o.put("memberId", invite.id).put("inviteToken", invite.inviteToken)
                    .put("inviteUrl", "$baseUrl/invite-member/${invite.inviteToken}")
            }
            items += n.createdAt to o
        }
        for (m in mine) for (an in announcements.values) {
            if (an.companyId != m.companyId) continue
            val o = JSONObject().put("id", an.id).put("kind", "announcement").put("title", an.title).put("body", an.body)
                .put("urgency", an.urgency).put("createdAt", an.createdAt.toString()).put("announcementId", an.id)
                .put("companyId", an.companyId).put("companyName", companies[an.companyId]?.name)
                .put("authorName", nameOf(an.authorMemberId))
            an.readBy[m.id]?.let { o.put("readAt", it.toString()) }
            items += an.createdAt to o
        }
        return items.sortedByDescending { it.first }
    }

    private fun multipartFiles(c: Call): List<Pair<String, ByteArray>> {
        val ct = c.ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = ct.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) fail(400, "Ожидается multipart/form-data")
        val delim = "--$boundary".toByteArray()
        val body = c.raw
        val out = mutableListOf<Pair<String, ByteArray>>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delim, start)
            if (next < 0) break
            val part = body.copyOfRange(minOf(start + 2, next), maxOf(start + 2, next - 2))
            val sep = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (sep >= 0) {
                val headers = String(part, 0, sep, Charsets.UTF_8)
                if (headers.contains("filename=", true) || headers.contains("content-type:", true)) {
                    val mime = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim()
                    out += (mime ?: "image/jpeg") to part.copyOfRange(sep + 4, part.size)
                }
            }
            pos = next
        }
        return out
    }

    /** Fields shared by create and edit; validates them against the company's settings. */
    private fun applyFields(r: Req, j: JSONObject, m: Member) {
        val st = settings(m)
        val message = j.optString("message").trim()
        if (message.isBlank()) fail(400, "Опишите, что случилось")
        val depts = j.optJSONArray("departmentIds").strings().distinct()
        if (depts.isEmpty()) fail(400, "Выберите хотя бы один отдел")
        val max = maxOf(st.optInt("maxDepartmentsPerRequest", 3), 1)
        if (depts.size > max) fail(400, "Можно выбрать не больше $max отд.")
        if (depts.any { departments[it]?.companyId != m.companyId }) fail(400, "Неизвестный отдел")
        val urgency = j.str("urgency") ?: "standard"
        if (urgency !in setOf("standard", "urgent")) fail(400, "Неизвестная срочность")
        if (urgency == "urgent" && r.urgency != "urgent" && m.role !in ADMINS && st.optString("urgentPolicy") == "admin_only")
            fail(403, "Срочную заявку может создать только администратор")
        if (j.has("objectId")) {
            val oid = j.str("objectId")
            if (oid != null && objects[oid]?.companyId != m.companyId) fail(400, "Неизвестный объект")
            if (m.role == "head" && st.optBoolean("headOnlyOwnObject") && objects[oid]?.headMemberId != m.id)
                fail(403, "Можно выбрать только свой объект")
            r.objectId = oid
        }
        r.placeText = j.optString("placeText").trim()
        r.message = message
        r.urgency = urgency
        r.rows.removeAll { it.departmentId !in depts }
        depts.filter { d -> r.rows.none { it.departmentId == d } }.forEach { r.rows += Row(it) }
    }

    // ---- routes ----

    private fun route(c: Call): Any {
        c.match("POST /api/auth/mobile/login")?.let {
            val a = findAccount(c.json.optString("loginId").trim())?.takeIf { it.password == c.json.optString("password") }
                ?: fail(401, "Неверный логин или пароль")
            return issue(a, defaultMember(a))
        }
        c.match("POST /api/auth/mobile/signup-register")?.let {
            val j = c.json
            val name = j.optString("name").trim()
            val email = j.optString("email").trim()
            val phone = normPhone(j.optString("phone"))
            val password = j.optString("password")
            if (name.isBlank() || '@' !in email || phone.length != 12 || password.length < 6)
                fail(400, "Укажите имя, e-mail, телефон и пароль не короче 6 символов")
            if (accounts.values.any { it.email.equals(email, true) }) fail(409, "Этот e-mail уже зарегистрирован")
            if (accounts.values.any { it.phone == phone }) fail(409, "Этот телефон уже зарегистрирован")
            val a = Account(nextId("u-"), name, email, phone, password, phoneConfirmed = false)
            accounts[a.id] = a
            return issue(a, null)
        }
        c.match("POST /api/auth/verify-phone/*")?.let { (step) ->
            val phone = normPhone(c.json.optString("phone"))
            val a = accounts.values.find { it.phone == phone } ?: fail(404, "Пользователь с таким телефоном не найден")
            when (step) {
                "request", "request-sms" -> {
                    val code = "%06d".format(random.nextInt(1_000_000))
                    codes[phone] = code
                    // No SMS leaves this stub: the six-digit code is only printed to standard
                    // output and kept in codes, where the phoneCodes getter exposes it to the
                    // caller.
                    println("code for $phone: $code")
                    return ok()
                }
                "confirm" -> {
                    if (codes[phone] == null || codes[phone] != c.json.optString("code").trim()) fail(400, "Неверный код")
                    a.phoneConfirmed = true
                    return issue(a, defaultMember(a))
                }
            }
        }
        c.match("POST /api/auth/switch-company")?.let {
            val a = account(c)
            val m = activeMembers(a).find { it.companyId == c.json.optString("companyId") }
                ?: fail(403, "Вы не состоите в этой компании")
            return issue(a, m)
        }
        c.match("GET /api/me")?.let { return meJson(session(c)) }
        c.match("POST /api/me/device-tokens")?.let {
            session(c)
            val t = c.json.optString("token").trim()
            if (t.isEmpty()) fail(400, "Пустой токен")
            if (t !in devices) devices += t
            return ok()
        }
        c.match("GET /api/app/android/latest")?.let {
            return JSONObject().put("versionCode", 34).put("versionName", "0.1.33")
                .put("apkUrl", "$baseUrl/api/app/android/app.apk").put("releaseNotes", "Исправления и улучшения")
                .put("mandatory", false).put("apkSha256", apkSha)
        }
        c.match("GET /api/app/android/app.apk")?.let { return Bytes("application/vnd.android.package-archive", apk) }

        // companies
        c.match("GET /api/companies/*/*")?.let { (cid, what) ->
            val m = member(c)
            if (m.companyId != cid) fail(403, "Нет доступа к компании")
            val st = settings(m)
            return when (what) {
                "members" -> JSONObject().put("members", JSONArray(members.values.filter { it.companyId == cid && it.status == "active" }.map {
                    val a = accounts.getValue(it.accountId)
                    JSONObject().put("id", it.id).put("name", a.name).put("email", a.email).put("phone", a.phone)
                        .put("role", it.role).put("departmentIds", JSONArray(it.departmentIds))
                }))
                "objects" -> JSONArray(objects.values.filter {
                    it.companyId == cid && (m.role != "head" || !st.optBoolean("headOnlyOwnObject") || it.headMemberId == m.id)
                }.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("address", it.address).put("headMemberId", it.headMemberId)
                        .put("headDisplayName", nameOf(it.headMemberId)).put("headContactPhone", phoneOf(it.headMemberId))
                })
                "departments" -> JSONArray(departments.values.filter { it.companyId == cid }.map { JSONObject().put("id", it.id).put("name", it.name) })
                "subscription" -> JSONObject().put("plan", companies.getValue(cid).plan)
                else -> fail(404, "Не найдено")
            }
        }

        // requests
        c.match("GET /api/requests")?.let {
            val m = member(c)
            val q = c.query
            var list = reqs.values.filter { canSee(m, it) }
            if (q["urgent"] == "true") list = list.filter { it.urgency == "urgent" }
            if (q["mine"] == "true") list = list.filter { it.createdBy == m.id || it.customer == m.id }
            q["department_id"]?.let { d -> list = list.filter { r -> r.rows.any { it.departmentId == d } } }
            q["status"]?.let { s -> list = list.filter { aggregate(it) == s } }
            if (q["repeat"] == "true") list = list.filter { r -> r.repeatCount > 0 || r.rows.any { it.isRepeat } }
            if (q["cancelled"] == "true") list = list.filter { it.cancelledAt != null }
            q["object_id"]?.let { o -> list = list.filter { it.objectId == o } }
            q["customer_member_id"]?.let { cm -> list = list.filter { it.customer == cm } }
            q["moderation"]?.let { md -> list = list.filter { it.moderation == md } }
            q["from"]?.let { f -> Instant.parse(f).let { t -> list = list.filter { !it.createdAt.isBefore(t) } } }
            q["to"]?.let { f -> Instant.parse(f).let { t -> list = list.filter { !it.createdAt.isAfter(t) } } }
            list = when (q["sort"]) {
                "created_asc" -> list.sortedBy { it.createdAt }
                "urgent" -> list.sortedWith(compareBy<Req> { if (it.urgency == "urgent") 0 else 1 }.thenByDescending { it.createdAt })
                "number_desc" -> list.sortedByDescending { it.number }
                "number_asc" -> list.sortedBy { it.number }
                else -> list.sortedByDescending { it.createdAt }
            }
            val limit = q["limit"]?.toIntOrNull() ?: 50
            val offset = q["offset"]?.toIntOrNull() ?: 0
            val page = list.drop(offset).take(limit)
            return JSONObject().put("requests", JSONArray(page.map { reqJson(it) })).put("hasMore", offset + page.size < list.size)
        }
        c.match("POST /api/requests")?.let {
            val m = member(c)
            if (m.role !in ADMINS && m.role != "head") fail(403, "Недостаточно прав для создания заявки")
            val number = (reqs.values.filter { it.companyId == m.companyId }.maxOfOrNull { it.number } ?: 0) + 1
            val r = Req(nextId("r-"), m.companyId, number, m.id, Instant.now())
            val j = c.json
            applyFields(r, j, m)
            r.customer = j.str("customerMemberId")?.takeIf { members[it]?.companyId == m.companyId }
                ?: if (m.role == "head") m.id else objects[r.objectId]?.headMemberId
            r.contactPhone = j.str("contactPhone")?.trim() ?: phoneOf(r.customer) ?: phoneOf(m.id).orEmpty()
            if (m.role == "head" && settings(m).optString("submissionMode") == "admin_only") r.moderation = "pending_admin"
            reqs[r.id] = r
            notify(r, m, "request_event", "Новая заявка №$number", r.message)
            return detail(r)
        }
        c.match("GET /api/requests/*")?.let { (id) -> return detail(visible(member(c), id)) }
        c.match("PATCH /api/requests/*/edit")?.let { (id) ->
            val m = member(c)
            val r = visible(m, id)
            if (!canEdit(m, r)) fail(403, "Нет прав на изменение заявки")
            applyFields(r, c.json, m)
            if (r.moderation == "rejected" && m.role !in ADMINS) { r.moderation = "pending_admin"; r.rejectReason = null }
            notify(r, m, "request_event", "Заявка №${r.number} изменена", r.message)
            return detail(r)
        }
        c.match("PATCH /api/requests/*/departments/*/status")?.let { (id, deptId) ->
            val m = member(c)
            val r = visible(m, id)
            val row = r.rows.find { it.departmentId == deptId } ?: fail(404, "Отдел не найден в заявке")
            if (r.cancelledAt != null || r.moderation != "approved") fail(403, "Заявка отменена или не одобрена: статус менять нельзя")
            val j = c.json
            val target = j.optString("status")
            val cur = row.status
            val now = Instant.now()
            val text: String
            if (j.optBoolean("undoDone") || (cur == "accepted" && target == "new")) {
                // undo done (app sends in_progress + undoDone) or undo accepted (app sends new)
                val at = when (cur) { "done" -> row.doneAt; "accepted" -> row.acceptedAt; else -> fail(400, "Нечего отменять") }
                if (FLOW.indexOf(target) !in 0 until FLOW.indexOf(cur)) fail(400, "Недопустимый статус")
                if (!canUndo(m, r, deptId)) fail(403, "Нет прав на отмену")
                if (at == null || at.plusMillis(HOUR_MS).isBefore(now)) fail(403, "Время на отмену истекло (1 час)")
                row.status = target
                row.doneAt = null
                if (target == "new") row.acceptedAt = null
                text = "возвращено в «${LABELS[target]}»"
            } else if (cur == "done" && target == "new") {
                // repeat (app sends new + optional comment)
                if (m.role !in ADMINS) fail(403, "Отправить на повтор может только администратор")
                row.status = "new"; row.isRepeat = true; row.doneAt = null; row.acceptedAt = null
                r.repeatCount++
                text = "отправлено на повтор"
            } else {
                if (!(m.role in ADMINS || (m.role == "executor" && deptId in m.departmentIds)))
                    fail(403, "Нет прав на изменение статуса этого отдела")
                val ci = FLOW.indexOf(cur)
                val ti = FLOW.indexOf(target)
                if (ci < 0 || ti <= ci) fail(400, "Недопустимый переход статуса")
                row.status = target
                if (ti >= 1 && row.acceptedAt == null) row.acceptedAt = now
                if (target == "done") row.doneAt = now
                text = LABELS.getValue(target)
            }
            j.str("comment")?.trim()?.let { addComment(r, m, it) }
            notify(r, m, "request_event", "Заявка №${r.number}: статус изменён", "${departments[deptId]?.name} — $text")
            return detail(r)
        }
        c.match("POST /api/requests/*/moderation/*")?.let { (id, action) ->
            val m = member(c)
            val r = visible(m, id)
            if (m.role !in ADMINS) fail(403, "Модерация доступна только администратору")
            if (r.moderation != "pending_admin") fail(400, "Заявка не ожидает модерации")
            when (action) {
                "approve" -> r.moderation = "approved"
                "reject" -> {
                    val reason = c.json.optString("reason").trim()
                    if (reason.isBlank()) fail(400, "Укажите причину отклонения")
                    r.moderation = "rejected"
                    r.rejectReason = reason
                }
                else -> fail(404, "Не найдено")
            }
            val verb = if (r.moderation == "approved") "одобрена" else "отклонена"
            notify(r, m, "request_event", "Заявка №${r.number} $verb", r.rejectReason ?: r.message)
            return detail(r)
        }
        c.match("POST /api/requests/*/cancel")?.let { (id) ->
            val m = member(c)
            val r = visible(m, id)
            if (m.role !in ADMINS) fail(403, "Отменить заявку может только администратор")
            if (r.cancelledAt != null) fail(400, "Заявка уже отменена")
            val reason = c.json.optString("reason").trim()
            if (reason.isBlank()) fail(400, "Укажите причину отмены")
            r.cancelledAt = Instant.now()
            r.cancelReason = reason
            notify(r, m, "request_event", "Заявка №${r.number} отменена", reason)
            return detail(r)
        }
        c.match("POST /api/requests/*/comments")?.let { (id) ->
            val m = member(c)
            val r = visible(m, id)
            val body = c.json.optString("body").trim()
            if (body.isBlank()) fail(400, "Пустой комментарий")
            if (!canComment(m, r)) fail(403, "Нет прав комментировать эту заявку")
            val cm = addComment(r, m, body)
            notify(r, m, "request_comment", "Новый комментарий к заявке №${r.number}", body)
            return JSONObject().put("comment", commentJson(cm))
        }
        c.match("DELETE /api/requests/*/comments/*")?.let { (id, cid) ->
            val m = member(c)
            val r = visible(m, id)
            val cm = r.comments.find { it.id == cid } ?: fail(404, "Комментарий не найден")
            val inWindow = cm.createdAt.plusMillis(HOUR_MS).isAfter(Instant.now())
            if (m.role !in ADMINS && !(cm.memberId == m.id && inWindow))
                fail(403, "Удалить комментарий можно только в течение часа после отправки")
            r.comments.remove(cm)
            return ok()
        }
        c.match("POST /api/requests/*/attachments")?.let { (id) ->
            val m = member(c)
            val r = visible(m, id)
            if (!companies.getValue(m.companyId).plan.optBoolean("allowRequestPhotos"))
                throw Fail(403, JSONObject().put("code", "plan_limit").put("limit", "photos")
                    .put("message", "Фото в заявках доступны на платном тарифе"))
            if (m.role == "viewer") fail(403, "Нет прав добавлять фото")
            val files = multipartFiles(c)
            if (files.isEmpty()) fail(400, "Нет файлов")
            if (r.attachments.size + files.size > 5) fail(400, "Не больше 5 фото в заявке")
            val added = files.map { (mime, bytes) -> Attachment(nextId("f-"), mime, bytes, m.id).also { r.attachments += it } }
            return JSONObject().put("attachments", JSONArray(added.map { attachmentJson(r, it) }))
        }
        c.match("GET /api/requests/*/attachments/*/*")?.let { (id, aid) ->
            session(c)
            val a = reqs[id]?.attachments?.find { it.id == aid } ?: fail(404, "Файл не найден")
            return Bytes(a.mime, a.bytes)
        }
        c.match("DELETE /api/requests/*/attachments/*")?.let { (id, aid) ->
            val m = member(c)
            val r = visible(m, id)
            val a = r.attachments.find { it.id == aid } ?: fail(404, "Файл не найден")
            if (m.role !in ADMINS && a.uploadedBy != m.id) fail(403, "Удалить фото может только автор или администратор")
            r.attachments.remove(a)
            return ok()
        }

        // notifications and invites
        c.match("GET /api/me/notifications/inbox")?.let {
            val s = session(c)
            val active = activeMember(s)?.companyId
            val items = inbox(accounts.getValue(s.accountId)).map { it.second }
            val unread = items.filter { !it.has("readAt") }
            val limit = c.query["limit"]?.toIntOrNull() ?: 24
            return JSONObject().put("items", JSONArray(items.take(limit))).put("unreadCount", unread.size)
                .put("companyUnreadCount", unread.count { it.optString("companyId") == active && it.optString("kind") != "member_invite" })
        }
        c.match("PATCH /api/me/notifications/*/read")?.let { (nid) ->
            val a = account(c)
            val n = notes.find { it.id == nid && it.accountId == a.id } ?: fail(404, "Уведомление не найдено")
            if (n.readAt == null) n.readAt = Instant.now()
            return ok()
        }
        c.match("POST /api/me/notifications/read-all")?.let {
            val s = session(c)
            val m = activeMember(s) ?: return ok()
            val now = Instant.now()
            notes.filter { it.accountId == s.accountId && it.companyId == m.companyId && it.readAt == null && it.kind != "member_invite" }
                .forEach { it.readAt = now }
            announcements.values.filter { it.companyId == m.companyId }.forEach { it.readBy.putIfAbsent(m.id, now) }
            return ok()
        }
        c.match("PATCH /api/me/announcements/*/read")?.let { (aid) ->
            val a = account(c)
            val m = activeMembers(a).find { it.companyId == c.query["companyId"] } ?: fail(403, "Нет доступа к компании")
            val an = announcements[aid]?.takeIf { it.companyId == m.companyId } ?: fail(404, "Объявление не найдено")
            an.readBy.putIfAbsent(m.id, Instant.now())
            return ok()
        }
        c.match("POST /api/member-invite/*/accept-logged-in")?.let { (token) ->
            val a = account(c)
            val m = members.values.find { it.inviteToken == token && it.status == "invited" } ?: fail(404, "Приглашение не найдено")
            if (m.accountId != a.id) fail(403, "Приглашение адресовано другому пользователю")
            m.status = "active"
            return issue(a, m)
        }
        c.match("POST /api/me/pending-invites/*/decline")?.let { (mid) ->
            val a = account(c)
            val m = members[mid]?.takeIf { it.accountId == a.id && it.status == "invited" } ?: fail(404, "Приглашение не найдено")
            members.remove(m.id)
            return ok()
        }

        // announcements of the active company
        c.match("GET /api/announcements/inbox")?.let {
            val m = member(c)
            val list = announcements.values.filter { it.companyId == m.companyId }.sortedByDescending { it.createdAt }
            val limit = c.query["limit"]?.toIntOrNull() ?: 32
            return JSONObject().put("unreadCount", list.count { m.id !in it.readBy })
                .put("announcements", JSONArray(list.take(limit).map { an ->
                    JSONObject().put("id", an.id).put("title", an.title).put("body", an.body).put("urgency", an.urgency)
                        .put("createdAt", an.createdAt.toString()).put("authorName", nameOf(an.authorMemberId) ?: "—")
                        .apply { an.readBy[m.id]?.let { put("readAt", it.toString()) } }
                }))
        }
        c.match("PATCH /api/announcements/*/read")?.let { (aid) ->
            val m = member(c)
            val an = announcements[aid]?.takeIf { it.companyId == m.companyId } ?: fail(404, "Объявление не найдено")
            an.readBy.putIfAbsent(m.id, Instant.now())
            return ok()
        }
        fail(404, "Не найдено: ${c.method} /${c.segs.joinToString("/")}")
    }
}

/** Starts the stand-in alone: port from args[0] or 8080; runs until killed. */
fun main(args: Array<String>) {
    val stub = PortalStub().start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(stub.baseUrl)
    Thread.currentThread().join()
}
