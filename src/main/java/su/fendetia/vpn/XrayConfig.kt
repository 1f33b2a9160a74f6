/*
 * Turns one ServerConfig into the JSON text that xray starts with. build assembles the whole
 * document: a SOCKS inbound on loopback, the outbound from buildOutbound followed by a freedom
 * outbound tagged direct, and routing whose only possible rule sends matching domains to direct.
 * buildOutbound chooses the settings shape per protocol (vnext for vless and vmess, servers for
 * trojan and ss) and takes its transport and security block from stream. Because "proxy" is first
 * in the outbounds array, xray sends traffic that matches no rule through it.
 */
package su.fendetia.vpn

import org.json.JSONArray
import org.json.JSONObject

/** Собирает JSON-конфиг xray из [ServerConfig] (vless / vmess / trojan / ss). */
object XrayConfig {
    /** Локальный SOCKS5, к которому подключается tun2socks (OneKeyVpnService). */
    const val SOCKS_PORT: Int = 10808

    /** Один outbound с тегом "proxy". Неизвестный протокол — IllegalArgumentException. */
    fun buildOutbound(c: ServerConfig): JSONObject {
        // Trojan and ss both send the uuid field as the password. Vless always sends encryption
        // none and an empty flow when none is set. Vmess fixes alterId at 0 with automatic
        // security.
        val settings = when (c.protocol) {
            "vless" -> vnext(c, JSONObject().put("id", c.uuid).put("encryption", "none").put("flow", c.flow.orEmpty()))
            "vmess" -> vnext(c, JSONObject().put("id", c.uuid).put("alterId", 0).put("security", "auto"))
            "trojan" -> servers(JSONObject().put("address", c.address).put("port", c.port).put("password", c.uuid))
            "ss" -> servers(
                JSONObject().put("address", c.address).put("port", c.port)
                    .put("method", c.ssMethod.orEmpty()).put("password", c.uuid)
            )
            else -> throw IllegalArgumentException("xray: протокол ${c.protocol} не поддерживается")
        }
        // Only "ss" is renamed, to "shadowsocks"; the other accepted names already match xray's
        // protocol names and pass through unchanged.
        return JSONObject()
            .put("tag", "proxy")
            .put("protocol", if (c.protocol == "ss") "shadowsocks" else c.protocol)
            .put("settings", settings)
            .put("streamSettings", stream(c))
    }

    /**
     * Полный конфиг: SOCKS-вход на 127.0.0.1:[SOCKS_PORT], выход proxy и direct. При [bypassRU]
     * домены .ru / .su / .рф идут напрямую — только доменными правилами, geo-файлов в сборке нет.
     */
    fun build(c: ServerConfig, bypassRU: Boolean): String {
        // Without bypassRU the rules array stays empty, but the routing block is still written
        // with it.
        val rules = JSONArray()
        if (bypassRU) {
            // A "domain:" entry also matches subdomains, so both shop.ru and a.b.ru go direct.
            rules.put(
                JSONObject().put("type", "field")
                    .put("domain", JSONArray().put("domain:ru").put("domain:su").put("domain:xn--p1ai"))
                    .put("outboundTag", "direct")
            )
        }
        // Трафик из tun приходит по IP: sniffing достаёт домен для правил (routeOnly — адрес не меняем).
        val socks = JSONObject()
            .put("tag", "socks").put("listen", "127.0.0.1").put("port", SOCKS_PORT).put("protocol", "socks")
            .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            .put(
                "sniffing", JSONObject().put("enabled", true).put("routeOnly", true)
                    .put("destOverride", JSONArray().put("http").put("tls").put("quic"))
            )
        // Outbound order matters: the proxy outbound is first and serves as the fallback, while
        // direct is reached only by tag.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(socks))
            .put("outbounds", JSONArray().put(buildOutbound(c)).put(JSONObject().put("protocol", "freedom").put("tag", "direct")))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
            .toString()
    }

    private fun vnext(c: ServerConfig, user: JSONObject) = JSONObject().put(
        "vnext", JSONArray().put(
            JSONObject().put("address", c.address).put("port", c.port).put("users", JSONArray().put(user))
        )
    )

    private fun servers(server: JSONObject) = JSONObject().put("servers", JSONArray().put(server))

    private fun stream(c: ServerConfig): JSONObject {
        // В ссылках встречаются старые имена: raw = tcp, splithttp = xhttp.
        val net = when (val n = c.network?.lowercase()) {
            // A missing or empty network falls back to tcp. Unknown names pass through lowercased,
            // so "WS" becomes "ws" and gets wsSettings below.
            null, "", "tcp", "raw" -> "tcp"
            "splithttp" -> "xhttp"
            else -> n
        }
        val st = JSONObject().put("network", net)
        // Only ws, grpc and xhttp get a settings block; tcp and every other value keep just the
        // network field.
        when (net) {
            "ws" -> st.put("wsSettings", JSONObject().put("path", c.path ?: "/").put("host", c.host.orEmpty()))
            "grpc" -> st.put("grpcSettings", JSONObject().put("serviceName", c.path.orEmpty()))
            "xhttp" -> {
                // A blank or missing mode becomes "auto", and a missing path becomes "/".
                val x = JSONObject().put("path", c.path ?: "/").put("host", c.host.orEmpty())
                    .put("mode", c.xhttpMode?.takeIf { it.isNotBlank() } ?: "auto")
                // extra — JSON-объект из ссылки; не JSON — пропускаем.
                c.xhttpExtra?.let { e -> runCatching { JSONObject(e) }.getOrNull()?.let { x.put("extra", it) } }
                st.put("xhttpSettings", x)
            }
        }
        // The server name prefers sni and falls back to host, and blank values count as missing.
        // So sni " " with host "cdn.x" gives "cdn.x", and with both blank no serverName is
        // written.
        val sni = c.sni?.takeIf { it.isNotBlank() } ?: c.host?.takeIf { it.isNotBlank() }
        when (c.security?.lowercase()) {
            "tls" -> {
                val tls = JSONObject().put("allowInsecure", c.insecure)
                sni?.let { tls.put("serverName", it) }
                c.fingerprint?.takeIf { it.isNotBlank() }?.let { tls.put("fingerprint", it) }
                // An alpn of "h2, http/1.1," becomes ["h2","http/1.1"]: it is split on commas,
                // each part is trimmed, and empty parts are dropped.
                c.alpn?.takeIf { it.isNotBlank() }?.let { a ->
                    tls.put("alpn", JSONArray(a.split(",").map { it.trim() }.filter { it.isNotEmpty() }))
                }
                st.put("security", "tls").put("tlsSettings", tls)
            }
            "reality" -> {
                // The REALITY fingerprint defaults to chrome when it is unset or blank; publicKey
                // and shortId are written even when empty.
                val r = JSONObject()
                    .put("fingerprint", c.fingerprint?.takeIf { it.isNotBlank() } ?: "chrome")
                    .put("publicKey", c.publicKey.orEmpty())
                    .put("shortId", c.shortId.orEmpty())
                sni?.let { r.put("serverName", it) }
                st.put("security", "reality").put("realitySettings", r)
            }
            else -> st.put("security", "none")
        }
        return st
    }
}
