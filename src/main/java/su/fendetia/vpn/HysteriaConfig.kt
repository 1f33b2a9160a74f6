/*
 * Builds the proxy client's YAML config text from a ServerConfig, with a SOCKS5 listener on
 * loopback. sni falls back to the server address when it is null or blank, and the salamander obfs
 * block appears only for a non-blank password.
 */
package su.fendetia.vpn

/** Собирает YAML-конфиг Hysteria из [ServerConfig]. */
object HysteriaConfig {
    const val SOCKS5_PORT: Int = 10809

    fun build(s: ServerConfig): String {
        val sb = StringBuilder()
        sb.append("server: ${s.address}:${s.port}\n")
        // все строковые значения в кавычках (пароль может начинаться с * & ! или содержать ":")
        sb.append("auth: ${yamlQuote(s.uuid)}\n")
        sb.append("tls:\n")
        sb.append("  sni: ${yamlQuote(s.sni?.takeIf { it.isNotBlank() } ?: s.address)}\n")
        sb.append("  insecure: ${s.insecure}\n")
        s.obfsPassword?.takeIf { it.isNotBlank() }?.let { pwd ->
            sb.append("obfs:\n  type: salamander\n  salamander:\n")
            sb.append("    password: ${yamlQuote(pwd)}\n")
        }
        sb.append("socks5:\n  listen: 127.0.0.1:$SOCKS5_PORT\n")
        sb.append("fastOpen: true\n")
        sb.append("lazy: true\n")
        return sb.toString()
    }

    /**
     * Wraps the value in double quotes and escapes backslash first, then quotes and control
     * characters; for example, a"b becomes "a\"b".
     */
    private fun yamlQuote(v: String): String =
        "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\""
}
