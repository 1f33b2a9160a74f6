/*
 * Suspends while animating the given scroll state to its current maximum offset.
 */
package su.fendetia.vpn

import androidx.compose.foundation.ScrollState

suspend fun scrollLogsToEnd(logScroll: ScrollState) {
    logScroll.animateScrollTo(logScroll.maxValue)
}
