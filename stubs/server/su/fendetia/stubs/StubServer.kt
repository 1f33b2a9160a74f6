// Stand-in server for local runs and tests: one in-memory HTTP server in place of every backend of the
// app — account API, subscriptions and their /applog, TV pairing, node load monitor, support chat and
// app updates. Written from the app's callers; data files in stubs/data (tariffs.json, servers.txt).
package su.fendetia.stubs

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, val publicHost: String = "sub.fendetia.su", private val dataDir: File = File("stubs/data")) {
    data class BugReport(val email: String, val device: String, val appVersion: String, val logs: String)
    data class GooglePurchase(val userId: Int, val token: String, val productId: String)
    data class TvClaim(val code: String, val key: String)
    class SupportMessage(val id: Int, val hwid: String, val from: String, val text: String,
                         val attachment: ByteArray?, val mime: String, val ts: Long)

    private class Key(val hash: String, val username: String, var expire: Long)
    private class Account(val id: Int, val email: String, val password: String?) {
        var paid = false; var paymentPending = false; val keys = mutableListOf<Key>()
    }
    // key == null: a new key is made on payment
    private class Payment(val id: String, val account: Account?, val key: Key?, val tariff: JSONObject) { var paid = false }
    private class Pairing(val expiresAt: Long) { var key: String? = null }
    private class Otp(val code: String, val expiresAt: Long)
    private class Req(val method: String, val path: String, val query: Map<String, String>,
                      val headers: Map<String, String>, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
        fun json(): JSONObject = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
    }
    private class Resp(val code: Int, val type: String, val body: ByteArray = ByteArray(0),
                       val headers: Map<String, String> = emptyMap(), val file: File? = null)
    private class HttpError(val code: Int, val detail: String) : Exception(detail)

    private val requestedPort = port
    private val tariffsFile = File(dataDir, "tariffs.json")
    private val serversFile = File(dataDir, "servers.txt")
    private val updatesDir get() = System.getProperty("stubs.updates.dir")?.let { File(it) } ?: File(dataDir, "updates")
    private var socket: ServerSocket? = null
    private val random = SecureRandom()
    private val lock = Any()

    private val accounts = mutableMapOf<Int, Account>()
    private val keys = mutableMapOf<String, Key>()            // by hash
    private val deviceKeys = mutableMapOf<String, Key>()      // by hwid (/app/key)
    private val otps = mutableMapOf<String, Otp>()            // by email
    private val payments = mutableMapOf<String, Payment>()
    private val pairings = mutableMapOf<String, Pairing>()    // by code
    private val support = mutableListOf<SupportMessage>()
    private val recent = ArrayDeque<Long>()                   // request times of the last minute (load)
    private val _applogs = mutableListOf<String>()
    private val _bugReports = mutableListOf<BugReport>()
    private val _googlePurchases = mutableListOf<GooglePurchase>()
    private val _tvClaims = mutableListOf<TvClaim>()
    private var nextUserId = 1001
    private var nextMessageId = 1

    /** Bound port once started. */
    val port: Int get() = socket?.localPort ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"
    fun subscriptionUrl(hash: String): String = "http://$publicHost:$port/sub/$hash/key"

    // What the app sent, read-only for tests.
    val applogs: List<String> get() = synchronized(lock) { _applogs.toList() }
    val bugReports: List<BugReport> get() = synchronized(lock) { _bugReports.toList() }
    val googlePurchases: List<GooglePurchase> get() = synchronized(lock) { _googlePurchases.toList() }
    val tvClaims: List<TvClaim> get() = synchronized(lock) { _tvClaims.toList() }
    fun lastOtp(email: String): String? = synchronized(lock) {
        otps[email.trim().lowercase()]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.code
    }
    fun supportMessages(hwid: String): List<SupportMessage> = synchronized(lock) { support.filter { it.hwid == hwid } }

    /** An account as if registered elsewhere (e.g. with a password on the web); returns its id. */
    fun createAccount(email: String, password: String? = null): Int = synchronized(lock) {
        email.trim().lowercase().let { findAccount(it) ?: newAccount(it, password) }.id
    }

    /** A key not tied to an account (like one handed out by a bot); returns its subscription URL. */
    fun issueKey(hash: String = hex(8), days: Int = TRIAL_DAYS): String = synchronized(lock) {
        keys.getOrPut(hash) { Key(hash, "key_$hash", nowSec() + days * DAY) }
        subscriptionUrl(hash)
    }

    fun start(): StubServer {
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", requestedPort), 50) }.also { socket = it }
        thread(isDaemon = true, name = "stub-server") {
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { serve(s) }
            }
        }
        return this
    }

    fun stop() { socket?.close() }

    // ===== HTTP/1.1, one request per connection =====
    // Not com.sun.net.httpserver: it answers 400 to the header line with a blank name (": value") that
    // HttpURLConnection sends for setRequestProperty("", v), as SubscriptionParser does.
    private fun serve(s: Socket) = s.use {
        try {
            s.soTimeout = 60_000
            val input = BufferedInputStream(s.getInputStream())
            // A bare TCP connect (the app's ping probe) sends nothing.
            val parts = (readLine(input) ?: return@use).split(' ')
            if (parts.size < 2) return@use
            val headers = mutableMapOf<String, String>()
            while (true) {
                val h = readLine(input) ?: break
                if (h.isEmpty()) break
                headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':', "").trim()
            }
            val body = input.readNBytes(headers["content-length"]?.trim()?.toIntOrNull() ?: 0)
            val target = parts[1]
            val req = Req(parts[0].uppercase(), target.substringBefore('?'), query(target.substringAfter('?', "")), headers, body)
            val resp = try {
                synchronized(lock) { recent.addLast(System.currentTimeMillis()); route(req) }
            } catch (e: HttpError) {
                json(JSONObject().put("detail", e.detail), e.code)
            } catch (e: Exception) {
                json(JSONObject().put("detail", e.toString()), 500)
            }
            write(s.getOutputStream(), resp)
        } catch (_: IOException) {
        }
    }

    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (buf.size() == 0) null else String(buf.toByteArray(), Charsets.UTF_8)
            if (b == '\n'.code) return String(buf.toByteArray(), Charsets.UTF_8).trimEnd('\r')
            buf.write(b)
        }
    }

    private fun query(q: String): Map<String, String> = q.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun write(out: OutputStream, r: Resp) {
        val reason = when (r.code) { 200 -> "OK"; 303 -> "See Other"; 404 -> "Not Found"; else -> "Status" }
        val head = StringBuilder("HTTP/1.1 ${r.code} $reason\r\n")
            .append("Content-Type: ${r.type}\r\nContent-Length: ${r.file?.length() ?: r.body.size}\r\nConnection: close\r\n")
        r.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        val o = BufferedOutputStream(out)
        o.write(head.append("\r\n").toString().toByteArray(Charsets.UTF_8))
        if (r.file != null) r.file.inputStream().use { it.copyTo(o) } else o.write(r.body)
        o.flush()
    }

    private fun json(o: JSONObject, code: Int = 200) =
        Resp(code, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))
    private fun ok() = json(JSONObject().put("ok", true))
    private fun html(inner: String) = Resp(200, "text/html; charset=utf-8",
        "<!doctype html><meta charset=utf-8><body style='font-family:sans-serif'>$inner</body>".toByteArray(Charsets.UTF_8))

    // Absolute links point where the client reached us (127.0.0.1, an emulator's 10.0.2.2, …).
    private fun origin(r: Req) = "http://" + (r.headers["host"] ?: "127.0.0.1:$port")

    // ===== routes =====
    private fun route(r: Req): Resp {
        val seg = r.path.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        when ("${r.method} ${seg.joinToString("/")}") {
            "POST api/web/app/start" -> return appStart(r.json())
            "POST api/web/trial" -> return json(JSONObject().put("ok", true).put("user_id", accountFor(email(r.json())).id))
            "POST api/web/payment/google_play" -> return googlePlay(r.json())
            "POST api/web/report-bug" -> return reportBug(r.json())
            "GET api/tariffs" -> return json(JSONObject().put("tariffs", tariffs()))
            "POST app/otp/request" -> return otpRequest(r.json())
            "POST app/otp/verify" -> return otpVerify(r.json())
            "POST app/key" -> return deviceKey(r.json())
            "POST app/tv/pair" -> return tvPair()
            "GET app/tv/poll" -> return tvPoll(r.query["code"].orEmpty())
            "POST app/tv/claim" -> return tvClaim(r.json())
            "GET node-monitor/api/load-public" -> return load()
            "GET app/support/messages" -> return supportList(r)
            "POST app/support/messages" -> return supportPost(r, "user")
            "POST app/support/reply" -> return supportPost(r, "support")
            "GET app/update" -> return update(r)
        }
        val s0 = seg.getOrNull(0)
        return when {
            r.method == "GET" && seg.size == 4 && s0 == "api" && seg[2] == "user" -> json(profile(account(seg[3])))
            r.method == "POST" && seg.size == 5 && s0 == "api" && seg[3] == "yukassa" -> createPayment(account(seg[4]), r)
            s0 == "pay" && seg.size == 2 -> payPage(payment(seg[1]))
            s0 == "pay" && seg.size == 3 && seg[2] == "confirm" -> confirmPayment(payment(seg[1]))
            s0 == "sub" && seg.size == 2 && r.method == "GET" -> subPage(key(seg[1]))
            s0 == "sub" && seg.size == 3 && seg[2] == "renew" && r.method == "POST" -> renewFromPage(key(seg[1]), r)
            s0 == "sub" && seg.size == 3 && seg[2] == "applog" && r.method == "POST" -> applog(key(seg[1]), r)
            s0 == "sub" && seg.size >= 3 && r.method == "GET" -> subscription(key(seg[1]), r)
            s0 == "app" && seg.size == 4 && seg[1] == "support" && seg[2] == "attachment" -> attachment(seg[3])
            s0 == "app" && seg.size == 4 && seg[1] == "update" && seg[2] == "file" -> updateFile(seg[3])
            else -> throw HttpError(404, "Not found: ${r.method} ${r.path}")
        }
    }

    // ===== accounts =====
    private fun email(j: JSONObject) = j.optString("email").trim().lowercase().ifEmpty { throw HttpError(400, "Укажите email") }
    private fun findAccount(email: String) = accounts.values.firstOrNull { it.email == email }
    private fun accountFor(email: String) = findAccount(email) ?: newAccount(email, null)
    private fun account(id: String) = id.toIntOrNull()?.let { accounts[it] } ?: throw HttpError(404, "Пользователь не найден")

    private fun newAccount(email: String, password: String?): Account {
        val a = Account(nextUserId++, email, password)
        accounts[a.id] = a
        newKey(a, TRIAL_DAYS)
        return a
    }

    private fun newKey(a: Account, days: Int): Key {
        val name = "user${a.id}" + if (a.keys.isEmpty()) "" else "_${a.keys.size + 1}"
        return Key(hex(8), name, nowSec() + days * DAY).also { keys[it.hash] = it; a.keys += it }
    }

    private fun extend(k: Key, days: Int) { k.expire = maxOf(k.expire, nowSec()) + days * DAY }

    private fun profile(a: Account): JSONObject = JSONObject()
        .put("id", a.id).put("username", "user${a.id}").put("email", a.email)
        .put("is_paid_user", a.paid).put("payment_pending", a.paymentPending)
        .put("bypass_ru", JSONObject.NULL) // not kept here
        .put("keys", JSONArray().apply { a.keys.forEach { put(keyJson(it)) } })

    private fun keyJson(k: Key): JSONObject = JSONObject()
        .put("username", k.username).put("expire", k.expire)
        .put("expire_date", SimpleDateFormat("dd.MM.yyyy").format(Date(k.expire * 1000)))
        .put("is_active", k.expire > nowSec()).put("subscription_url", subscriptionUrl(k.hash))
        .put("used_traffic", 0L).put("status", if (k.expire > nowSec()) "active" else "expired")

    private fun appStart(j: JSONObject): Resp {
        val a = accountFor(email(j))
        if (a.password != null) {
            if (!j.has("password")) return json(JSONObject().put("status", "password_required"))
            if (j.optString("password") != a.password) throw HttpError(401, "Неверный пароль")
        }
        return json(JSONObject().put("status", "ok").put("user_id", a.id).put("profile", profile(a)))
    }

    private fun otpRequest(j: JSONObject): Resp {
        val email = email(j)
        val code = "%06d".format(random.nextInt(1_000_000))
        otps[email] = Otp(code, System.currentTimeMillis() + 10 * 60_000)
        println("OTP for $email: $code") // the mail it would be
        return ok()
    }

    private fun otpVerify(j: JSONObject): Resp {
        val email = email(j)
        val otp = otps[email]
        if (otp == null || otp.expiresAt < System.currentTimeMillis() || otp.code != j.optString("code").trim())
            throw HttpError(400, "Неверный код")
        otps.remove(email)
        val a = accountFor(email)
        val k = a.keys.maxByOrNull { it.expire } ?: newKey(a, TRIAL_DAYS)
        return json(JSONObject().put("subscription_url", subscriptionUrl(k.hash)))
    }

    private fun deviceKey(j: JSONObject): Resp {
        val hwid = j.optString("hwid").trim().ifEmpty { throw HttpError(400, "Нет hwid") }
        val k = deviceKeys.getOrPut(hwid) {
            Key(hex(8), "dev_" + hwid.filter { it.isLetterOrDigit() }.take(8), nowSec() + TRIAL_DAYS * DAY).also { keys[it.hash] = it }
        }
        return json(JSONObject().put("subscription_url", subscriptionUrl(k.hash)))
    }

    private fun reportBug(j: JSONObject): Resp {
        val b = BugReport(j.optString("email"), j.optString("device"), j.optString("app_version"), j.optString("logs"))
        _bugReports += b
        println("Bug report from ${b.email} (${b.device}, ${b.appVersion}): ${b.logs.length} chars of logs")
        return ok()
    }

    // ===== tariffs and payments =====
    private fun tariffs(): JSONArray = JSONObject(tariffsFile.readText()).getJSONArray("tariffs")
    private fun tariffList() = tariffs().let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
    private fun tariff(code: String) = tariffList().firstOrNull { it.optString("code") == code } ?: throw HttpError(400, "Неизвестный тариф")

    private fun payment(id: String) = payments[id] ?: throw HttpError(404, "Платёж не найден")
    private fun newPayment(r: Req, a: Account?, k: Key?, tariff: JSONObject): String {
        val p = Payment(hex(6), a, k, tariff)
        payments[p.id] = p
        a?.paymentPending = true
        return origin(r) + "/pay/" + p.id
    }

    private fun createPayment(a: Account, r: Req): Resp {
        val j = r.json()
        val renew = if (j.optString("mode") == "renew") j.optString("renew_username") else ""
        val k = if (renew.isEmpty()) null else a.keys.firstOrNull { it.username == renew } ?: throw HttpError(404, "Ключ не найден")
        val url = newPayment(r, a, k, tariff(j.optString("tariff")))
        return json(JSONObject().put("success", true).put("payment_url", url))
    }

    private fun payPage(p: Payment): Resp {
        val t = p.tariff
        val what = "${esc(t.optString("label"))} — ${t.optString("price")} руб. (${t.optInt("days")} дн.)"
        return html(if (p.paid) "<p>$what: оплачено.</p>"
            else "<p>Оплата: $what</p><form method=post action='/pay/${p.id}/confirm'><button>Оплатить</button></form>")
    }

    private fun confirmPayment(p: Payment): Resp {
        if (!p.paid) {
            val a = p.account
            val k = p.key ?: newKey(a!!, 0)
            extend(k, p.tariff.optInt("days"))
            p.paid = true
            a?.paid = true
            a?.paymentPending = payments.values.any { it.account == a && !it.paid }
            println("Payment ${p.id} paid: ${k.username} until ${Date(k.expire * 1000)}")
        }
        return payPage(p)
    }

    private fun googlePlay(j: JSONObject): Resp {
        val a = account(j.optString("user_id"))
        val token = j.optString("purchase_token").ifEmpty { throw HttpError(400, "Нет purchase_token") }
        if (_googlePurchases.none { it.token == token }) { // a token counts once
            _googlePurchases += GooglePurchase(a.id, token, j.optString("product_id"))
            a.paid = true
            extend(a.keys.maxByOrNull { it.expire } ?: newKey(a, 0), 30)
        }
        return ok()
    }

    // ===== subscriptions =====
    private fun key(hash: String) = keys[hash] ?: throw HttpError(404, "Подписка не найдена")
    private fun owner(k: Key) = accounts.values.firstOrNull { k in it.keys }

    private fun serverLinks(): List<String> = serversFile.readLines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }.map { it.replace("{port}", port.toString()) }

    private fun subscription(k: Key, r: Req): Resp {
        if (k.expire <= nowSec()) throw HttpError(410, "Срок действия ключа истёк")
        val body = Base64.getEncoder().encode(serverLinks().joinToString("\n").toByteArray(Charsets.UTF_8))
        return Resp(200, "text/plain; charset=utf-8", body, mapOf(
            "subscription-userinfo" to "upload=0; download=0; total=0; expire=${k.expire}",
            "profile-title" to "base64:" + Base64.getEncoder().encodeToString(TITLE.toByteArray(Charsets.UTF_8)),
            "profile-web-page-url" to origin(r) + "/sub/" + k.hash,
        ))
    }

    // The subscription's web page (the app opens it to pay): status and renewal by tariff.
    private fun subPage(k: Key): Resp {
        val forms = tariffList().joinToString("") {
            "<form method=post action='/sub/${k.hash}/renew'><input type=hidden name=tariff value='${esc(it.optString("code"))}'>" +
                "<button>${esc(it.optString("label"))} — ${it.optString("price")} руб.</button></form>"
        }
        val until = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(k.expire * 1000))
        return html("<h3>$TITLE</h3><p>Ключ ${esc(k.username)}: ${if (k.expire > nowSec()) "активен до" else "истёк"} $until</p>$forms")
    }

    private fun renewFromPage(k: Key, r: Req) = Resp(303, "text/plain",
        headers = mapOf("Location" to newPayment(r, owner(k), k, tariff(query(r.text)["tariff"].orEmpty()))))

    private fun applog(k: Key, r: Req): Resp {
        _applogs += r.text
        println("applog for ${k.username} from ${r.headers["x-hwid"].orEmpty()}: ${r.body.size} bytes")
        return Resp(200, "text/plain", "ok".toByteArray())
    }

    // Load of each served node: requests this server handled in the last minute, 120/min = 1.0.
    private fun load(): Resp {
        val now = System.currentTimeMillis()
        while (recent.isNotEmpty() && recent.first() < now - 60_000) recent.removeFirst()
        val value = minOf(1.0, recent.size / 120.0)
        val hosts = serverLinks().mapNotNull { Regex("""://(?:[^@/]*@)?([^:/?#]+)""").find(it)?.groupValues?.get(1) }
        return json(JSONObject().put("load", JSONObject().apply { hosts.distinct().forEach { put(it, value) } }))
    }

    // ===== TV pairing =====
    private fun pairing(code: String): Pairing {
        pairings.values.removeAll { it.expiresAt < System.currentTimeMillis() }
        return pairings[code.trim().uppercase()] ?: throw HttpError(404, "Код не найден или истёк")
    }

    private fun tvPair(): Resp {
        var code: String
        do {
            code = (1..6).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        } while (code in pairings)
        pairings[code] = Pairing(System.currentTimeMillis() + PAIR_SECONDS * 1000L)
        return json(JSONObject().put("code", code).put("expires_in", PAIR_SECONDS))
    }

    private fun tvPoll(code: String): Resp = pairing(code).key
        ?.let { json(JSONObject().put("status", "ready").put("key", it)) } ?: json(JSONObject().put("status", "waiting"))

    private fun tvClaim(j: JSONObject): Resp {
        val key = j.optString("key").trim().ifEmpty { throw HttpError(400, "Нет ключа") }
        val code = j.optString("code").trim().uppercase()
        pairing(code).key = key
        _tvClaims += TvClaim(code, key)
        return ok()
    }

    // ===== support chat =====
    private fun supportList(r: Req): Resp {
        val hwid = r.query["hwid"].orEmpty().ifEmpty { throw HttpError(400, "Нет hwid") }
        val arr = JSONArray().apply { support.filter { it.hwid == hwid }.forEach { m ->
            put(JSONObject().put("id", m.id).put("from", m.from).put("text", m.text)
                .put("attachment_url", if (m.attachment != null) origin(r) + "/app/support/attachment/${m.id}" else "")
                .put("attachment_mime", m.mime).put("ts", m.ts))
        } }
        return json(JSONObject().put("messages", arr))
    }

    private fun supportPost(r: Req, from: String): Resp {
        val j = r.json()
        val hwid = j.optString("hwid").trim().ifEmpty { throw HttpError(400, "Нет hwid") }
        val text = j.optString("text").trim()
        val data = j.optString("attachment").ifEmpty { null }?.let { Base64.getMimeDecoder().decode(it) }
        if (text.isEmpty() && data == null) throw HttpError(400, "Пустое сообщение")
        val mime = if (data == null) "" else j.optString("attachment_mime").ifEmpty { "application/octet-stream" }
        val m = SupportMessage(nextMessageId++, hwid, from, text, data, mime, System.currentTimeMillis())
        support += m
        if (from == "user") println("Support #${m.id} from $hwid (${j.optString("email")}): $text" +
            (data?.let { " [$mime, ${it.size} bytes]" } ?: "") + " — answer: POST /app/support/reply {hwid, text}")
        return json(JSONObject().put("ok", true).put("id", m.id))
    }

    private fun attachment(id: String): Resp = support.firstOrNull { it.id.toString() == id && it.attachment != null }
        ?.let { Resp(200, it.mime, it.attachment!!) } ?: throw HttpError(404, "Нет вложения")

    // ===== app update: <versionCode>-<versionName>.apk files in updatesDir =====
    private class Build(val code: Int, val name: String, val file: File)
    private fun builds(): List<Build> = updatesDir.listFiles().orEmpty().mapNotNull { f ->
        val m = Regex("""(\d+)-(.+)\.apk""").matchEntire(f.name) ?: return@mapNotNull null
        m.groupValues[1].toIntOrNull()?.let { Build(it, m.groupValues[2], f) }
    }

    private fun update(r: Req): Resp {
        val b = builds().maxByOrNull { it.code } ?: return json(JSONObject())
        val url = origin(r) + "/app/update/file/" + URLEncoder.encode(b.file.name, "UTF-8").replace("+", "%20")
        return json(JSONObject().put("version_code", b.code).put("version_name", b.name).put("url", url))
    }

    private fun updateFile(name: String): Resp = builds().firstOrNull { it.file.name == name }
        ?.let { Resp(200, "application/vnd.android.package-archive", file = it.file) } ?: throw HttpError(404, "Нет такой сборки")

    // ===== small helpers =====
    private fun nowSec() = System.currentTimeMillis() / 1000
    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;")

    companion object {
        const val TRIAL_DAYS = 3
        const val PAIR_SECONDS = 600
        private const val DAY = 86_400L
        private const val TITLE = "Stand-in subscription"
        private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

/** Runs the stand-in server until stopped: port from the first argument or -Dstubs.port (8765). */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toIntOrNull() ?: Integer.getInteger("stubs.port", 8765)).start()
    println("StubServer: ${server.baseUrl} (subscriptions at http://${server.publicHost}:${server.port}/sub/…)")
    println("A key to add: ${server.issueKey("demo")}")
    Thread.currentThread().join()
}
