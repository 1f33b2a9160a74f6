package su.fendetia.vpn

/**
 * A list of pairs, not a map, so several keys can share a flag. All keys are lower case, and the
 * two-letter codes mostly carry a leading space.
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
    // The range holds 26 code points (0x1F1FF - 0x1F1E6 + 1), one per letter. They lie above
    // 0xFFFF, so the check takes an Int code point rather than a Char.
    return codePoint in 0x1F1E6..0x1F1FF
}
