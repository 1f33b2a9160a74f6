/*
 * Renders a button's content from a UiState, which is read on each call: an accent-colored
 * progress spinner while loading, otherwise an accent SemiBold text label.
 */
package su.fendetia.vpn

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AddKeyDialogButtonContent(private val state: UiState) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        rowScope.apply {
            // While loading is true, an 18 dp spinner with a 2 dp stroke replaces the label, so
            // the text does not show during that time.
            if (state.loading) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = Palette.accent,
                    strokeWidth = 2.dp
                )
            } else {
                Text("Добавить", color = Palette.accent, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
