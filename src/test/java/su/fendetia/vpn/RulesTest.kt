/*
 * Checks the rules the app builds on, each with a direct call. SubscriptionParser turns share
 * links of each protocol into ServerConfig fields, fetches through the stub and maps HTTP errors
 * to texts; XrayConfig.buildOutbound produces outbound JSON; AccountApi.readBody reads bodies and
 * error messages. Robolectric supplies the Android classes these use, such as org.json. Most
 * assertions flatten several fields into one list, so a single failure shows every field that
 * differs.
 */
package su.fendetia.vpn

import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: link parsing, subscription errors, xray outbounds, API error texts. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Standard Base64 with padding, the form in which vmess JSON and ss "method:password" appear
     * inside links.
     */
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun parse(link: String) = SubscriptionParser.parseLink(link)

    @Test
    fun parserReadsALinkOfEachProtocol() {
        // The fragment is URL-decoded into the name ("DE%20one" becomes "DE one"), and type=
        // becomes network.
        val v = parse("vless://id-1@v.example:443?type=ws#DE%20one")!!
        assertEquals(listOf("vless", "v.example", 443, "id-1", "DE one", "ws"), listOf(v.protocol, v.address, v.port, v.uuid, v.name, v.network))
        // For trojan the password goes into uuid and is decoded ("pa%40ss" becomes "pa@ss").
        // security comes out "tls" although the link does not set it.
        val t = parse("trojan://pa%40ss@t.example:8443?type=grpc#T")!!
        assertEquals(listOf("trojan", "pa@ss", "tls", "grpc"), listOf(t.protocol, t.uuid, t.security, t.network))
        // vmess carries its fields as base64 JSON, and the string port "8080" is parsed to the
        // number 8080.
        val m = parse("vmess://" + b64("""{"add":"m.example","port":"8080","net":"ws","path":"/p","host":"h.example","tls":"tls"}"""))!!
        assertEquals(listOf("vmess", "m.example", 8080, "ws", "/p", "h.example", "tls"), listOf(m.protocol, m.address, m.port, m.network, m.path, m.host, m.security))
        // A numeric JSON port is accepted as well as a quoted one.
        assertEquals(443, parse("vmess://" + b64("""{"add":"m.example","port":443,"net":"tcp"}"""))!!.port)
        // ss with base64 userinfo: the part before ':' becomes ssMethod and the part after becomes
        // uuid.
        val ss = parse("ss://" + b64("aes-256-gcm:pw") + "@s.example:8388#SS")!!
        assertEquals(listOf("ss", "s.example", 8388, "aes-256-gcm", "pw", "SS"), listOf(ss.protocol, ss.address, ss.port, ss.ssMethod, ss.uuid, ss.name))
        // Plain, unencoded userinfo is accepted too.
        assertEquals("chacha20-ietf-poly1305", parse("ss://chacha20-ietf-poly1305:pw@s.example:8388")!!.ssMethod)
        // A missing port makes the link unparseable, so parseLink returns null.
        assertNull(parse("vless://id@v.example?type=tcp")) // no port
        // A port that is not a number rejects the whole vmess link.
        assertNull(parse("vmess://" + b64("""{"add":"m.example","port":"x","net":"tcp"}""")))
        // parseLines trims the spaces and the trailing newline around a line, so one link yields
        // one server named NL.
        assertEquals(listOf("NL"), SubscriptionParser.parseLines("  vless://id@v.example:443?type=tcp#NL \n").map { it.name })
    }

    @Test
    fun subscriptionBase64BodyAndHttpErrorTexts() = runBlocking {
        val st = TestStub.server
        // The stub serves its servers.txt base64-encoded.
        val s = SubscriptionParser.fetchFull(st.issueKey()).first.single()
        assertEquals(listOf("vless", "127.0.0.1", st.port, "Germany"), listOf(s.protocol, s.address, s.port, s.name))
        // Local helper that returns "code message" from the exception, or null if the fetch
        // succeeds.
        suspend fun error(url: String) = try {
            SubscriptionParser.fetchFull(url); null
        } catch (e: SubscriptionParser.SubscriptionHttpException) { "${e.code} ${e.message}" }
        // An unknown subscription id gives 404 with the expired-key text.
        assertEquals("404 Подписка не найдена — возможно, ключ устарел. Получите новый ключ в боте.", error(st.subscriptionUrl("missing")))
        // A path that is not a subscription gets 400 from the stub, which maps to the generic
        // panel text carrying that code.
        assertEquals("400 Панель вернула ошибку 400. Попробуйте ещё раз чуть позже.", error(st.baseUrl + "/app/support/messages"))
    }

    @Test
    fun xrayOutboundForRealityTlsWsAndShadowsocks() {
        // For reality, id and flow go into vnext users; publicKey, shortId and sni go into
        // realitySettings together with a chrome fingerprint.
        val r = XrayConfig.buildOutbound(ServerConfig("r.example", 443, "vless", "u1", flow = "xtls-rprx-vision",
            security = "reality", sni = "sni.example", publicKey = "PBK", shortId = "ab", network = "tcp"))
        assertEquals("u1 xtls-rprx-vision", r.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            .getJSONArray("users").getJSONObject(0).let { "${it.getString("id")} ${it.getString("flow")}" })
        val rs = r.getJSONObject("streamSettings")
        assertEquals("tcp reality", "${rs.getString("network")} ${rs.getString("security")}")
        // Android's org.json keeps insertion order, so comparing strings also fixes the key order.
        assertEquals("""{"fingerprint":"chrome","publicKey":"PBK","shortId":"ab","serverName":"sni.example"}""",
            rs.getJSONObject("realitySettings").toString())

        // With no sni, host serves both as the ws Host and as the TLS serverName. The alpn "h2,
        // http/1.1" is split on the comma and trimmed.
        val w = XrayConfig.buildOutbound(ServerConfig("w.example", 443, "trojan", "pw", security = "tls",
            network = "ws", path = "/ws", host = "cdn.example", alpn = "h2, http/1.1"))
        assertEquals("pw", w.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"))
        val ws = w.getJSONObject("streamSettings")
        // org.json escapes '/' as '\/', hence the escaped expected text.
        assertEquals("""{"path":"\/ws","host":"cdn.example"}""", ws.getJSONObject("wsSettings").toString())
        assertEquals("""{"allowInsecure":false,"serverName":"cdn.example","alpn":["h2","http\/1.1"]}""", ws.getJSONObject("tlsSettings").toString())

        // Shadowsocks puts address, port, method and password under settings.servers, and its
        // stream security is "none".
        val ss = XrayConfig.buildOutbound(ServerConfig("s.example", 8388, "ss", "pw", ssMethod = "aes-256-gcm", network = "tcp"))
        assertEquals("shadowsocks", ss.getString("protocol"))
        assertEquals("""{"address":"s.example","port":8388,"method":"aes-256-gcm","password":"pw"}""",
            ss.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).toString())
        assertEquals("none", ss.getJSONObject("streamSettings").getString("security"))
    }

    @Test
    fun accountApiErrorTextFromDetailOrMessage() {
        // This anonymous HttpURLConnection returns a fixed code and the same body on both streams,
        // and connect and disconnect do nothing. readBody's result therefore depends only on these
        // two values, with no network involved.
        fun read(code: Int, body: String) = try {
            AccountApi.readBody(object : HttpURLConnection(URL("http://127.0.0.1/")) {
                override fun getResponseCode() = code
                override fun getInputStream() = ByteArrayInputStream(body.toByteArray())
                override fun getErrorStream() = ByteArrayInputStream(body.toByteArray())
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
            }).toString()
        } catch (e: ApiException) { "${e.statusCode} ${e.message}" }
        // When both are present, detail wins over message.
        assertEquals("401 Неверный пароль", read(401, """{"detail":"Неверный пароль","message":"m"}"""))
        assertEquals("400 Нет тарифа", read(400, """{"message":"Нет тарифа"}"""))
        // A body that is not JSON falls back to the server-error text with the status code.
        assertEquals("502 Ошибка сервера 502", read(502, "<html>Bad gateway</html>"))
        // An empty 200 body reads as an empty JSON object.
        assertEquals("{}", read(200, ""))
        assertEquals("""{"ok":true}""", read(200, """{"ok":true}"""))
    }
}
