/*
 * Draws a single-line text field whose text is owned by the caller: edits leave through
 * onValueChange, and the field shows whatever value is passed back in. The decoration box wraps
 * the editable text in a rounded translucent box. It draws a placeholder while value is empty and
 * colours the border from a local focus flag that onFocusChanged keeps current. When disabled, the
 * text is drawn at half alpha and BasicTextField accepts no input.
 */
package su.fendetia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Тёмное однострочное поле ввода; в фокусе (в том числе с пульта) — рамка цвета акцента. */
@Composable
fun InputField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true
) {
    // One shape serves both the clip and the border, so the outline follows the clipped corners
    // exactly.
    val shape = RoundedCornerShape(14.dp)
    // The flag is local and only drives the border colour. It starts false each time the field
    // enters composition.
    var focused by remember { mutableStateOf(false) }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(
            color = Palette.textPrimary.copy(alpha = if (enabled) 1f else 0.5f),
            fontSize = 15.sp,
            fontFamily = InterFontFamily
        ),
        cursorBrush = SolidColor(Palette.accent),
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Color.White.copy(alpha = 0.06f))
                    .border(1.dp, if (focused) Palette.accent else Palette.cardBorder, shape)
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder sits in the same Box before inner(), so typed text and cursor
                // start at the same position over it. It hides only once the caller passes back a
                // non-empty value.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = Palette.textSecondary.copy(alpha = 0.7f),
                        fontSize = 15.sp,
                        fontFamily = InterFontFamily,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // inner() is the editable text itself and must be called exactly once. Without it
                // the box would show no text and take no input.
                inner()
            }
        }
    )
}
