/*
 * Supplies a button's label in the danger color, reading "Выйти" when hasEmail is true and
 * "Удалить" otherwise.
 */
package su.fendetia.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RootScaffoldLogoutButtonContent(private val hasEmail: Boolean) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        rowScope.apply {
            Text(if (hasEmail) "Выйти" else "Удалить", color = Palette.danger)
        }
    }
}
