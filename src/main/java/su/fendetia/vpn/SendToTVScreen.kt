package su.fendetia.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * «Отправить на телевизор» (подэкран шторки «Настройки»): код с экрана ТВ вводится
 * или берётся из QR onekeyvpn://tv, и подписка уходит через TVPairing.sendKey.
 */
@Composable
fun SendToTVScreen(subscriptionUrl: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }

    // Сканер во всю шторку. QR телевизора ScanKeyScreen отправляет сам (ему дан subscriptionUrl).
    if (scanning) {
        ScanKeyScreen(
            subscriptionUrl = subscriptionUrl,
            onScanned = { raw -> code = TVPairing.parseCode(raw) ?: code; scanning = false },
            onClose = { scanning = false }
        )
        return
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = Palette.textPrimary)
            }
            Spacer(Modifier.width(4.dp))
            Text("Отправить на телевизор", color = Palette.textPrimary, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, fontFamily = InterFontFamily)
        }
        Spacer(Modifier.height(10.dp))

        if (subscriptionUrl.isNullOrEmpty()) {
            // Без подписки отправлять нечего — та же подсказка, что и у ссылки onekeyvpn://tv.
            Text("Сначала добавьте ключ, потом отправляйте его на телевизор",
                color = Palette.danger, fontSize = 14.sp)
        } else {
            Text("На телевизоре откройте «Ключ с телефона» — там показан код из 6 символов и QR-код. " +
                    "Введите код или отсканируйте QR.",
                color = Palette.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            InputField(code, { code = it; status = "" }, "Код с телевизора, например A7K2QP",
                keyboard = KeyboardType.Text, enabled = !sending)
            Spacer(Modifier.height(12.dp))
            // parseCode принимает и голый код, и ссылку onekeyvpn://tv?code=…
            val parsed = TVPairing.parseCode(code)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SettingsButton("Отправить", Modifier.weight(1f), enabled = parsed != null && !sending) {
                    val c = parsed ?: return@SettingsButton
                    sending = true
                    failed = false
                    status = "Отправляем…"
                    scope.launch {
                        try {
                            TVPairing.sendKey(subscriptionUrl, c)
                            status = "Подписка отправлена на телевизор"
                        } catch (e: Exception) {
                            failed = true
                            status = e.message ?: "Не удалось отправить на телевизор"
                        }
                        sending = false
                    }
                }
                SettingsButton("Сканировать QR", Modifier.weight(1f), enabled = !sending, primary = false) {
                    scanning = true
                }
            }
            if (status.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(status, fontSize = 14.sp,
                    color = when {
                        failed -> Palette.danger
                        sending -> Palette.textSecondary
                        else -> Palette.glowConnected
                    })
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}
