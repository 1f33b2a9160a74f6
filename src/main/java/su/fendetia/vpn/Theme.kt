package su.fendetia.vpn

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

// Inter — локальные шрифты из res/font (inter_regular / inter_bold / inter_black).
val InterFontFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_black, FontWeight.Black)
)

// Фон приложения — вертикальный градиент от bgTop к bgBottom.
val AppBackground: Brush
    @Composable get() = Brush.verticalGradient(
        listOf(Palette.bgTop, Palette.bgBottom)
    )
