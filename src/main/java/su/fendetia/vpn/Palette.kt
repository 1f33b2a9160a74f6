/*
 * Holds the app's fixed colors as ARGB hex values, grouped by use: backgrounds, cards, accents,
 * status glows, status fills and text.
 */
package su.fendetia.vpn

import androidx.compose.ui.graphics.Color

object Palette {
    val bgTop = Color(0xFF08121F)
    val bgBottom = Color(0xFF0B1A12)
    val bgBottomConnected = Color(0xFF0B2C22)
    /**
     * Both card colors are white with low alpha (0x0F and 0x14), so they tint the background
     * beneath instead of covering it.
     */
    val card = Color(0x0FFFFFFF)
    val cardBorder = Color(0x14FFFFFF)
    val accent = Color(0xFF7C3AED)
    val accentStat = Color(0xFF8B5CF6)

    val glowConnected = Color(0xFF4ADE80)
    val glowConnecting = Color(0xFFF59E0B)
    val glowDisconnected = Color(0xFF64748B)
    val glowError = Color(0xFFEF4444)
    val ping = Color(0xFF22C55E)

    val fillConnected = Color(0xFF16A34A)
    val fillConnecting = Color(0xFF374151)
    /**
     * This is the only fill with partial alpha (0xD9).
     */
    val fillDisconnected = Color(0xD9334155)

    val danger = Color(0xFFEF4444)
    val textPrimary = Color(0xFFFFFFFF)
    val textSecondary = Color(0xFFA0A8B8)
}
