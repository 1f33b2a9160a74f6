package su.fendetia.vpn

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// Подключение телефона к ТВ без логина: телевизор получает у сервера 6-значный
// код привязки и показывает его (и QR onekeyvpn://tv?code=XXXXXX). Телефон
// отправляет ключ через POST claim, а ТВ забирает его через poll.
object TVPairing {
    private val API = System.getProperty("su.fendetia.vpn.pairing") ?: "https://api.pairing-service.example"

    // Буквы+цифры без похожих (0/O, 1/I убраны).
    private const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    data class Pair(val code: String, val expiresIn: Int)
    data class Poll(val status: String, val key: String?)

    /** POST /app/tv/pair → свежий 6-значный код привязки. */
    suspend fun requestCode(): Pair = withContext(Dispatchers.IO) {
        val j = JSONObject(post("$API/app/tv/pair", null))
        /**
         * expires_in falls back to 600 when the server omits it.
         */
        Pair(j.getString("code"), j.optInt("expires_in", 600))
    }

    /** GET /app/tv/poll?code= — статус привязки; 404/410 → "expired". */
    suspend fun poll(code: String): Poll = withContext(Dispatchers.IO) {
        val conn = (URL("$API/app/tv/poll?code=$code").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            when (conn.responseCode) {
                // 404 and 410 become expired before inputStream is read, because reading it throws
                // on error statuses.
                404, 410 -> Poll("expired", null)
                else -> {
                    val j = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
                    // optString gives "" for a missing key. That is turned into null, so callers
                    // only need to test for null.
                    Poll(j.optString("status"), j.optString("key").ifEmpty { null })
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /** POST /app/tv/claim {code,key} — телефон отдаёт ключ для ТВ. */
    suspend fun sendKey(key: String, code: String) {
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("code", code).put("key", key).toString()
            post("$API/app/tv/claim", body)
        }
    }

    /** Вытаскивает код привязки из того, что считал телефон: "onekeyvpn://tv?code=XXXXXX"
     *  или голый "XXXXXX" из нашего алфавита. Иначе null. */
    fun parseCode(scanned: String): String? {
        val s = scanned.trim()
        // A code= match may sit anywhere in the scanned text and is only uppercased. The alphabet
        // check applies only to the bare form.
        Regex("""code=([A-Za-z0-9]{6})""").find(s)?.let { return it.groupValues[1].uppercase() }
        val up = s.uppercase()
        // Bare input must be exactly six characters after trimming. Lowercase is accepted.
        return up.takeIf { it.length == 6 && it.all { c -> c in CODE_ALPHABET } }
    }

    /** Содержимое QR на экране ТВ: собственная схема + код. */
    fun qrPayload(code: String) = "onekeyvpn://tv?code=$code"

    /** Текст → QR-код в Bitmap (zxing). */
    fun qrBitmap(text: String, sizePx: Int = 640): Bitmap {
        val matrix = MultiFormatWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            sizePx,
            sizePx,
            mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        for (y in 0 until sizePx) {
            for (x in 0 until sizePx) {
                // The BitMatrix is indexed [x, y]. At the default 640 px this makes 409,600
                // setPixel calls.
                bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }

    // JSON POST; 2xx → тело ответа, иначе исключение с сообщением для пользователя.
    private fun post(url: String, body: String?): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        // A null body still sends "{}", so the request is always valid JSON.
        conn.outputStream.use { it.write((body ?: "{}").toByteArray(Charsets.UTF_8)) }
        return when (val code = conn.responseCode) {
            in 200..299 -> conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // error() throws IllegalStateException, and its message is meant to be shown to the
            // user.
            400, 404, 410 -> {
                conn.errorStream?.close()
                error("Код не найден или истёк — обновите QR на телевизоре")
            }
            else -> {
                conn.errorStream?.close()
                error("Сервер привязки ТВ недоступен (HTTP $code), попробуйте позже")
            }
        }
    }
}
