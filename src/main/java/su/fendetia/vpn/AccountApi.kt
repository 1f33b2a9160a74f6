/*
 * Wraps a JSON-over-HTTP account service in suspend functions. Each function builds a JSONObject
 * body, sends it through postJson or getJson, and maps the reply into AppStart, AccountProfile,
 * tariffs or subscription URLs. Both helpers switch to Dispatchers.IO, get a connection from open
 * with 25-second timeouts and JSON headers, and disconnect in a finally block. readBody turns any
 * non-2xx status into ApiException, so callers only ever parse successful replies.
 */
package su.fendetia.vpn

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Client for the account web API.
object AccountApi {
    // The JVM/system property su.fendetia.vpn.api points it elsewhere (a local server for runs and tests).
    internal val BASE = System.getProperty("su.fendetia.vpn.api") ?: "https://api.vpn-service.example"

    // ===== endpoints =====
    // Account status call; the password is optional.
    suspend fun appStart(email: String, password: String?): AppStart {
        val j = JSONObject().put("email", email).apply {
            // When password is null, the key is left out entirely instead of being sent as JSON
            // null.
            if (password != null) put("password", password)
        }
        val r = postJson("/api/web/app/start", j)
        val prof = r.optJSONObject("profile")
        return AppStart(
            status = r.optString("status"),
            userId = if (r.has("user_id") && !r.isNull("user_id")) r.optInt("user_id") else null,
            profile = prof?.let { AccountProfile.from(it) },
        )
    }

    // Web/app user card.
    suspend fun fetchProfile(userId: Int): AccountProfile {
        val r = getJson("/api/web/user/$userId")
        return AccountProfile.from(r)
    }

    // Starts a trial keyed on the device id; returns the user id, or null when
    // the server does not confirm it.
    suspend fun trial(deviceId: String, email: String): Int? {
        // The same device id is sent under both device_id and idfv.
        val j = JSONObject().put("device_id", deviceId).put("idfv", deviceId)
            .put("email", email).put("source", "android_trial")
        val r = postJson("/api/web/trial", j)
        // Both ok true and a present user_id are required, so ok true without user_id still
        // returns null.
        return if (r.optBoolean("ok", false) && r.has("user_id")) r.optInt("user_id") else null
    }

    // Creates a YooKassa payment for the chosen tariff and returns its payment URL.
    suspend fun createPayment(userId: Int, tariff: AccountTariff, renewUsername: String?): String {
        val j = JSONObject()
            .put("tariff", tariff.code)
            .put("mode", if (renewUsername == null) "new" else "renew")
            .put("renew_username", renewUsername ?: "")
            .put("return_url", "https://vpn-service.example/account?pending=1")
            .put("source", "android_app")
            .put("promo_code", "")
        val r = postJson("/api/web/payment/yukassa/$userId", j)
        // Code 0 marks a 2xx reply that lacked success true, which keeps it apart from real HTTP
        // status failures.
        if (!r.optBoolean("success", false)) throw ApiException(0, "Сервер не вернул ссылку оплаты")
        return r.optString("payment_url")
    }

    // Google Play: sends a purchase token to the server.
    suspend fun notifyGooglePlay(userId: Int, purchaseToken: String, productId: String) {
        runCatching {
            postJson("/api/web/payment/google_play", JSONObject()
                .put("user_id", userId)
                .put("purchase_token", purchaseToken)
                .put("product_id", productId))
        }
        // ошибки здесь намеренно игнорируются
    }

    // сообщение об ошибке вместе с журналом
    suspend fun reportBug(email: String, device: String, appVersion: String, logs: String) {
        postJson("/api/web/report-bug", JSONObject()
            .put("email", email).put("device", device)
            .put("app_version", appVersion).put("logs", logs))
    }

    suspend fun tariffs(): List<AccountTariff> {
        val r = getJson("/api/tariffs")
        val arr = r.optJSONArray("tariffs") ?: JSONArray()
        // A missing tariffs array gives an empty list. The sort puts shorter tariffs first and
        // breaks ties by lower price.
        return (0 until arr.length()).map { AccountTariff.from(arr.getJSONObject(it)) }
            .sortedWith(compareBy({ it.days }, { it.price }))
    }

    // ===== OTP (/app/*) =====
    suspend fun otpRequest(email: String) {
        postJson("/app/otp/request", JSONObject().put("email", email))
    }

    suspend fun otpVerify(email: String, code: String, hwid: String): String {
        val r = postJson("/app/otp/verify", JSONObject().put("email", email).put("code", code).put("hwid", hwid))
        // An absent subscription_url comes back as an empty string, whereas deviceTrial maps that
        // case to null.
        return r.optString("subscription_url")
    }

    // hwid-only key issuance; null when the server returns no subscription URL.
    suspend fun deviceTrial(hwid: String): String? {
        val r = postJson("/app/key", JSONObject().put("hwid", hwid))
        return r.optString("subscription_url").ifEmpty { null }
    }

    // ===== HTTP =====
    internal fun open(path: String, method: String): HttpURLConnection {
        // BASE and path are joined as plain strings, so every path must start with a slash.
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        c.connectTimeout = 25_000
        c.readTimeout = 25_000
        c.requestMethod = method
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "application/json")
        return c
    }

    private suspend fun getJson(path: String): JSONObject = withContext(Dispatchers.IO) {
        val conn = open(path, "GET")
        try { readBody(conn) } finally { conn.disconnect() }
    }

    private suspend fun postJson(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // doOutput has to be set before outputStream is requested, or the body cannot be written.
        val conn = open(path, "POST").apply { doOutput = true }
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            readBody(conn)
        } finally { conn.disconnect() }
    }

    internal fun readBody(conn: HttpURLConnection): JSONObject {
        // Reading responseCode sends the request and waits for the status line.
        val code = conn.responseCode
        // For error statuses the error stream may be null, which leaves text as an empty string.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        if (code !in 200..299) {
            // A non-JSON error body makes JSONObject throw, and the catch turns that into null.
            // For example, a 502 with an HTML page falls back to the generic message with 502 in
            // it.
            val detail = runCatching {
                val o = JSONObject(text)
                o.optString("detail").ifEmpty { o.optString("message") }
            }.getOrNull()
            throw ApiException(code, detail?.takeIf { it.isNotEmpty() } ?: "Ошибка сервера $code")
        }
        // A blank 2xx body, such as from a 204, becomes an empty object so callers' opt reads
        // return their defaults.
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }
}
