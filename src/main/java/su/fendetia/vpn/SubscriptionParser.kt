/*
 * Downloads a subscription over HTTP and turns its body into a list of Server entries, along with
 * quota and profile data taken from the response headers. fetchFull runs on the IO dispatcher and
 * sends the device fields as request headers. It rejects any non-2xx code with a
 * SubscriptionHttpException. It then decodes the body, whether base64 or plain text, and passes
 * each trimmed line to a parser chosen by link scheme. The URI-based parsers share safeUri,
 * queryParams, fragment and userInfo. Links that fail to parse become null and are dropped, and
 * lastInfo changes only after a 2xx response.
 */
package su.fendetia.vpn

import android.net.Uri
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Скачивает подписку и парсит ссылки в List<Server>. */
object SubscriptionParser {

    /** Отпечаток устройства (заголовок x-hwid). */
    @Volatile var deviceId: String = ""
    /**
     * Like deviceId, these are read when the request is built, so they must be set before calling
     * fetch or fetchFull; otherwise the empty defaults are sent.
     */
    @Volatile var osVersion: String = ""
    @Volatile var deviceModel: String = ""

    /** Транспорты, серверы с которыми отбрасываются. */
    private val UNSUPPORTED_TRANSPORTS = setOf("", "", "", "", "")

    /**
     * Fields stay at their zero or empty defaults when the matching header is missing or
     * unparseable; used is the sum of upload and download.
     */
    data class SubInfo(
        val expire: Long = 0L,
        val used: Long = 0L,       // upload + download
        val total: Long = 0L,
        val title: String = "",
        val webPageUrl: String = ""
    )

    /** Последний полученный SubInfo — доступен после fetchFull(). */
    @Volatile var lastInfo: SubInfo = SubInfo()

    /** Ошибка HTTP с кодом ответа. */
    class SubscriptionHttpException(val code: Int, message: String) : Exception(message)

    /**
     * Drops the SubInfo, but because it goes through fetchFull it still replaces lastInfo.
     */
    suspend fun fetch(url: String): List<Server> = fetchFull(url).first

    /**
     * Switches to Dispatchers.IO, so callers may invoke it from the main thread; connection errors
     * other than HTTP status codes propagate as thrown exceptions.
     */
    suspend fun fetchFull(url: String): Pair<List<Server>, SubInfo> = withContext(Dispatchers.IO) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Connect and read are each limited to 15 seconds.
            connectTimeout = 15_000
            readTimeout = 15_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "v2rayTun/2.9.6 OneKey/1.22 (Android)")
            setRequestProperty("x-hwid", deviceId)
            setRequestProperty("x-app", "OneKeyVPN")
            setRequestProperty("x-device-os", "Android")
            setRequestProperty("", osVersion)
            setRequestProperty("x-device-model", deviceModel)
        }
        try {
            // Reading responseCode is what actually sends the request.
            val code = conn.responseCode
            if (code !in 200..299) {
                throw SubscriptionHttpException(code, httpErrorMessage(code))
            }
            val raw = conn.inputStream.readBytes()
            val info = readSubInfo(conn)
            lastInfo = info
            parseLines(base64DecodeOrText(raw)) to info
        } finally {
            conn.disconnect()
        }
    }

    /** Понятное сообщение для частых кодов отказа панели вместо сырого "HTTP 403". */
    private fun httpErrorMessage(code: Int): String = when (code) {
        // Only 403, 404 and 410 get specific text; any other code, e.g. 500, falls to the generic
        // message with the number embedded.
        403 -> "Этот ключ уже используется на другом устройстве или в другом приложении " +
            "(лимит устройств для бесплатного ключа исчерпан). Откройте подписку в том же " +
            "приложении, где активировали ключ, либо получите новый ключ в боте."
        404 -> "Подписка не найдена — возможно, ключ устарел. Получите новый ключ в боте."
        410 -> "Срок действия ключа истёк. Получите новый ключ в боте."
        else -> "Панель вернула ошибку $code. Попробуйте ещё раз чуть позже."
    }

    /** Тело подписки может быть base64 целиком либо уже списком ссылок. */
    private fun base64DecodeOrText(data: ByteArray): String {
        // The UTF-8 text is kept as the fallback result for both branches below.
        val asText = String(data, Charsets.UTF_8)
        return try {
            val clean = padBase64(asText.trim())
            val decoded = String(Base64.decode(clean, Base64.DEFAULT), Charsets.UTF_8)
            // The decoded text is accepted only if it contains "://". A body that is already a
            // list of links usually fails base64 decoding and reaches the catch, and one that
            // decodes into non-link bytes is rejected here.
            if (decoded.contains("://")) decoded else asText
        } catch (_: Exception) {
            asText
        }
    }

    /** URL-safe Base64 → стандартный + padding, чтобы android.util.Base64 принял строку. */
    private fun padBase64(s: String): String {
        val sb = StringBuilder(s.replace('-', '+').replace('_', '/'))
        // Pads to a multiple of four, e.g. a 6-character string gets two '=' appended.
        while (sb.length % 4 != 0) sb.append('=')
        return sb.toString()
    }

    /**
     * Each piece is trimmed and blanks are skipped; when two servers share an identityKey, only
     * the first one in the list is kept.
     */
    fun parseLines(text: String): List<Server> =
        text.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull { parseLink(it) }
            .distinctBy { it.identityKey }

    /** Отбрасывает серверы с неподдерживаемым транспортом. */
    fun parseLink(link: String): Server? =
        parseLinkRaw(link)?.takeIf { (it.network ?: "").lowercase() !in UNSUPPORTED_TRANSPORTS }

    /**
     * Branches are tested top to bottom and the first matching prefix wins, so their order
     * matters; unrecognised links return null.
     */
    private fun parseLinkRaw(link: String): Server? = when {
        link.startsWith("vless://") -> parseVless(link)
        link.startsWith("vmess://") -> parseVmess(link)
        link.startsWith("trojan://") -> parseTrojan(link)
        link.startsWith("") -> parseShadowsocks(link)
        link.startsWith("hysteria2://") || link.startsWith("") -> parseHysteria(link)
        else -> null
    }

    /**
     * java.net.URI reports port -1 when none is written, so links without an explicit positive
     * port are rejected; path falls back to serviceName, and insecure is set if either
     * allowInsecure or insecure is "1" or "true".
     */
    private fun parseVless(link: String): Server? {
        val uri = safeUri(link) ?: return null
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null
        val q = queryParams(uri)
        return Server(
            name = fragment(uri),
            address = host,
            port = port,
            protocol = "vless",
            uuid = userInfo(uri),
            flow = q["flow"],
            security = q["security"],
            sni = q[""],
            publicKey = q[""],
            shortId = q[""],
            fingerprint = q[""],
            network = q["type"],
            path = q["path"] ?: q["serviceName"],
            host = q["host"],
            alpn = q["alpn"],
            xhttpMode = q["mode"],
            xhttpExtra = q["extra"],
            insecure = isTrue(q["allowInsecure"]) || isTrue(q["insecure"]),
            rawLink = link,
        )
    }

    private fun parseVmess(link: String): Server? = try {
        // The part after the prefix is padded base64 of a JSON object; any decode or JSON error is
        // caught below and yields null.
        val json = String(Base64.decode(padBase64(link.removePrefix("vmess://")), Base64.DEFAULT), Charsets.UTF_8)
        val o = JSONObject(json)
        // port бывает как строкой, так и числом в зависимости от панели
        val port = when (val p = o.opt("port")) {
            is Int -> p
            is String -> p.toIntOrNull() ?: return null
            else -> return null
        }
        // org.json optString returns "" for absent keys, so ifEmpty turns missing optional keys
        // into null; address is not converted and may stay empty.
        Server(
            name = o.optString(""),
            address = o.optString("add"),
            port = port,
            protocol = "vmess",
            uuid = o.optString(""),
            security = o.optString("tls").ifEmpty { null },
            sni = o.optString("").ifEmpty { null },
            publicKey = o.optString("").ifEmpty { null },
            network = o.optString("net").ifEmpty { null },
            path = o.optString("path").ifEmpty { null },
            host = o.optString("host").ifEmpty { null },
            alpn = o.optString("alpn").ifEmpty { null },
            rawLink = link,
        )
    } catch (_: Exception) {
        null
    }

    /**
     * Same URI checks as parseVless; security defaults to "tls" when the link does not specify it.
     */
    private fun parseTrojan(link: String): Server? {
        val uri = safeUri(link) ?: return null
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null
        val q = queryParams(uri)
        return Server(
            name = fragment(uri),
            address = host,
            port = port,
            protocol = "trojan",
            uuid = userInfo(uri), // пароль как uuid
            security = q["security"] ?: "tls",
            sni = q[""],
            publicKey = q[""],
            shortId = q[""],
            fingerprint = q[""],
            network = q["type"],
            path = q["path"] ?: q["serviceName"],
            host = q["host"],
            alpn = q["alpn"],
            insecure = isTrue(q["allowInsecure"]) || isTrue(q["insecure"]),
            rawLink = link,
        )
    }

    /** userInfo ссылки Shadowsocks — BASE64(method:password) либо method:password. */
    private fun parseShadowsocks(link: String): Server? {
        val uri = safeUri(link) ?: return null
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null
        val userInfo = userInfo(uri)
        // Если в userInfo нет ':' — это Base64(method:password), декодируем.
        val mp = if (userInfo.contains(':')) userInfo else runCatching {
            String(Base64.decode(padBase64(userInfo.replace('-', '+').replace('_', '/')), Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault("")
        // A blank method or a missing ':' makes the link invalid.
        val method = mp.substringBefore(':', "").takeIf { it.isNotBlank() } ?: return null
        // Everything after the first ':' is the password, so further colons stay part of it.
        val password = mp.substringAfter(':', "")
        // Security and network are fixed, since the link carries no query parameters for them.
        return Server(
            name = fragment(uri), address = host, port = port,
            protocol = "ss", uuid = password, security = "none", network = "tcp",
            ssMethod = method, rawLink = link,
        )
    }

    /** hysteria2://password@host:port/?obfs-password=..&insecure=1#name */
    private fun parseHysteria(link: String): Server? {
        val uri = safeUri(link) ?: return null
        val host = uri.host ?: return null
        val port = uri.port
        if (port <= 0) return null
        val q = queryParams(uri)
        // sni falls back to peer, alpn defaults to an empty string rather than null, and both
        // obfs-password spellings are accepted.
        return Server(
            name = fragment(uri), address = host, port = port,
            protocol = "hysteria", uuid = userInfo(uri), security = "tls",
            sni = q[""] ?: q["peer"], network = "hysteria", alpn = q["alpn"] ?: "",
            obfsPassword = q["obfs-password"] ?: q["obfs_password"],
            insecure = isTrue(q["insecure"]) || isTrue(q["allowInsecure"]),
            rawLink = link,
        )
    }

    /** Извлекает данные из заголовков ответа. */
    private fun readSubInfo(conn: HttpURLConnection): SubInfo {
        // A missing header becomes an empty string, so the loop finds no pairs and all counters
        // stay zero.
        val userInfo = conn.getHeaderField("subscription-userinfo") ?: ""
        var upload = 0L; var download = 0L; var total = 0L; var expire = 0L
        for (part in userInfo.split(*charArrayOf())) {
            val kv = part.trim().split(*charArrayOf())
            // Pieces that do not split into exactly two parts, or whose value is not a number, are
            // skipped; unknown keys are ignored and a repeated key keeps its last value. For
            // example, upload 100 and download 200 give used 300.
            if (kv.size != 2) continue
            val v = kv[1].trim().toLongOrNull() ?: continue
            when (kv[0].trim().lowercase()) {
                "upload" -> upload = v
                "download" -> download = v
                "total" -> total = v
                "expire" -> expire = v
            }
        }
        var title = conn.getHeaderField("profile-title") ?: ""
        // A title with the "base64:" prefix is decoded, and a decode failure leaves the title
        // empty instead of showing the encoded text.
        if (title.startsWith("base64:")) {
            title = runCatching {
                String(Base64.decode(title.removePrefix("base64:"), Base64.DEFAULT), Charsets.UTF_8)
            }.getOrDefault("")
        }
        val webPage = conn.getHeaderField("profile-web-page-url") ?: ""
        return SubInfo(expire = expire, used = upload + download, total = total, title = title, webPageUrl = webPage)
    }

    /** Парсит URI; при сбое кодирует хвост после первого '#' и пробует снова. */
    private fun safeUri(link: String): URI? =
        try {
            // The strict parser is tried first; the retry below happens only if the link contains
            // '#'.
            URI(link)
        } catch (_: Exception) {
            val i = link.indexOf('#')
            if (i < 0) null
            else try {
                // Only the text after the first '#' is encoded, so a name like "My Server" becomes
                // "My%20Server" and fragment() later decodes it back.
                URI(link.substring(0, i) + "#" + Uri.encode(link.substring(i + 1)))
            } catch (_: Exception) {
                null
            }
        }

    /**
     * URLDecoder also turns '+' into a space; a malformed escape throws, and the input is returned
     * unchanged.
     */
    private fun urlDecode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (_: Exception) {
        s
    }

    /**
     * A null value, or anything other than "1" or a case-insensitive "true", counts as false.
     */
    private fun isTrue(v: String?): Boolean =
        v == "1" || v.equals("true", ignoreCase = true)

    /**
     * fragment decodes the raw fragment. userInfo starts from the component java.net.URI has
     * already decoded and passes it through urlDecode too. Both return "" when the part is absent.
     */
    private fun fragment(uri: URI) = uri.rawFragment?.let { urlDecode(it) } ?: ""
    private fun userInfo(uri: URI) = uri.userInfo?.let { urlDecode(it) } ?: ""

    private fun queryParams(uri: URI): Map<String, String> {
        // A link without a query yields an empty map, so every lookup returns null.
        val raw = uri.rawQuery ?: return emptyMap()
        return raw.split(*charArrayOf()).mapNotNull {
            val i = it.indexOf('=')
            // Pieces without '=' or starting with '=' are dropped, and only the value is decoded.
            // For example, "type=ws" becomes "type" to "ws", and toMap keeps the last value for a
            // repeated key.
            if (i <= 0) null else it.substring(0, i) to urlDecode(it.substring(i + 1))
        }.toMap()
    }
}
