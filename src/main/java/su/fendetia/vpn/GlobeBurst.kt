package su.fendetia.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Состояние анимации глобуса. */
class GlobeBurst {
    /**
     * Compose float state, so anything reading these values recomposes when they change.
     */
    var extend by mutableFloatStateOf(0f)
    var angle by mutableFloatStateOf(0f)
}
