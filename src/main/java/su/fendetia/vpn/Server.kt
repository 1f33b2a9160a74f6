/*
 * Holds one proxy server entry and derives lookup keys and display text from it. pingKey and
 * identityKey join connection fields with "|", and identityKey starts with the whole pingKey.
 * countryFlag and displayName both scan the name's code points with isRegionalIndicator, while
 * countryFlag falls back to FLAG_MAP. toConfig hands every field except rawLink to ServerConfig.
 */
package su.fendetia.vpn

data class Server(
    val name: String,
    val address: String,
    val port: Int,
    val protocol: String,
    val uuid: String,
    val flow: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val network: String? = null,
    val path: String? = null,
    val host: String? = null,
    val alpn: String? = null,
    val obfsPassword: String? = null,
    val xhttpMode: String? = null,
    val xhttpExtra: String? = null,
    val insecure: Boolean = false,
    val ssMethod: String? = null,
    val rawLink: String = ""
) {
    /**
     * Only the address is lowercased, so "A.com" and "a.com" share a key, and entries differing
     * only in name or transport share it too.
     */
    val pingKey: String get() =
        "$protocol|${address.lowercase()}|$port"

    /**
     * Null path, host or sni become empty segments, so null and "" give the same key.
     */
    val identityKey: String get() =
        "$pingKey|$name|${path ?: ""}|${host ?: ""}|${sni ?: ""}"

    val countryFlag: String get() {
        val cps = name.codePoints().toArray()
        // Two leading indicators form one flag emoji and are returned as that pair.
        if (cps.size >= 2 && isRegionalIndicator(cps[0]) && isRegionalIndicator(cps[1]))
            return String(cps, 0, 2)
        if (cps.isNotEmpty() && isRegionalIndicator(cps[0]))
            return String(cps, 0, 1)
        val n = name.lowercase()
        // The first substring match in list order wins, e.g. "Fast Germany" hits "germany" and
        // gives 🇩🇪, otherwise 🌐.
        return FLAG_MAP.firstOrNull { n.contains(it.first) }?.second ?: "🌐"
    }

    // Name without leading flag characters
    val displayName: String get() {
        if (name.isEmpty()) return "Сервер"
        val trimmed = name.trim()
        val cps = trimmed.codePoints().toArray()
        // For "🇩🇪 Berlin" this counts 2, and the remainder " Berlin" trims to "Berlin".
        val flagCount = cps.takeWhile { isRegionalIndicator(it) }.size
        val rest = if (flagCount > 0) String(cps, flagCount, cps.size - flagCount).trim() else trimmed
        // If only flags remain, the untrimmed original name is returned.
        return rest.ifEmpty { name }
    }

    fun toConfig() = ServerConfig(
        address = address, port = port, protocol = protocol,
        uuid = uuid, flow = flow, security = security,
        sni = sni, fingerprint = fingerprint,
        publicKey = publicKey, shortId = shortId,
        network = network, path = path, host = host, alpn = alpn,
        obfsPassword = obfsPassword,
        xhttpMode = xhttpMode, xhttpExtra = xhttpExtra,
        insecure = insecure, ssMethod = ssMethod,
        name = name
    )
}

/**
 * Two-letter codes carry a leading space, so they match only after another word.
 */
private val FLAG_MAP = listOf(
    "россия" to "🇷🇺", "russia" to "🇷🇺", " ru" to "🇷🇺",
    "нидерланды" to "🇳🇱", "netherlands" to "🇳🇱", " nl" to "🇳🇱",
    "германия" to "🇩🇪", "germany" to "🇩🇪", " de" to "🇩🇪",
    "финляндия" to "🇫🇮", "finland" to "🇫🇮", " fi" to "🇫🇮",
    "сша" to "🇺🇸", "usa" to "🇺🇸", "united states" to "🇺🇸", " us" to "🇺🇸",
    "великобритания" to "🇬🇧", "uk" to "🇬🇧", " gb" to "🇬🇧",
    "франция" to "🇫🇷", "france" to "🇫🇷", " fr" to "🇫🇷",
    "япония" to "🇯🇵", "japan" to "🇯🇵", " jp" to "🇯🇵",
    "сингапур" to "🇸🇬", "singapore" to "🇸🇬", " sg" to "🇸🇬",
    "польша" to "🇵🇱", "poland" to "🇵🇱", " pl" to "🇵🇱",
    "литва" to "🇱🇹", "lithuania" to "🇱🇹",
    "латвия" to "🇱🇻", "latvia" to "🇱🇻",
    "эстония" to "🇪🇪", "estonia" to "🇪🇪",
    "украина" to "🇺🇦", "ukraine" to "🇺🇦",
    "турция" to "🇹🇷", "turkey" to "🇹🇷",
    "швеция" to "🇸🇪", "sweden" to "🇸🇪",
    "швейцария" to "🇨🇭", "switzerland" to "🇨🇭",
    "австрия" to "🇦🇹", "austria" to "🇦🇹",
    "чехия" to "🇨🇿", "czech" to "🇨🇿",
    "канада" to "🇨🇦", "canada" to "🇨🇦",
    "австралия" to "🇦🇺", "australia" to "🇦🇺",
)

// Unicode regional indicator symbols A..Z, used in pairs to form flag emoji
private fun isRegionalIndicator(codePoint: Int): Boolean {
    // The 26 code points map to A through Z in order.
    return codePoint in 0x1F1E6..0x1F1FF
}
