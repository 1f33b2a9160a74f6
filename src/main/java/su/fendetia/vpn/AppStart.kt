package su.fendetia.vpn

// ───────────────────────────────── Data models ─────────────────────────────────

/**
 * Обёртка ответа AppStart.
 */
data class AppStart(
    val status: String,
    val userId: Int?,
    val profile: AccountProfile?
)
