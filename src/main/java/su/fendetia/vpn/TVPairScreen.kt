/*
 * Provides a television check and a Compose screen that pairs a TV with a phone, or offers manual
 * key entry instead. A LaunchedEffect keyed on attempt asks TVPairing for a code and shows it as a
 * QR image and as text. It then polls every two seconds until the key arrives, the server reports
 * expiry or the deadline passes. A received key goes to vm.importSubscriptionUrl, and the effect
 * waits on vm.state for the result. The remembered code, status and stuck values drive the left
 * column, and the retry button restarts the effect by bumping attempt.
 */
package su.fendetia.vpn

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** True when the current UI mode type is television. */
fun isTvDevice(context: Context): Boolean =
    (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
        ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

/**
 * TV pairing screen: a QR code and pairing code for receiving a key from the
 * phone, next to a button for entering a key manually.
 */
@Composable
fun TVPairScreen(
    vm: AppViewModel,
    onManual: () -> Unit,
    onBack: () -> Unit,
) {
    // Sends the system back key to onBack, the same callback the Cancel button uses.
    BackHandler(onBack = onBack)

    // An empty code means none has been issued yet, so the QR column shows a spinner instead.
    var code by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("Готовим код…") }
    var stuck by remember { mutableStateOf(false) }
    // Incremented by the retry button to re-run the pairing flow.
    var attempt by remember { mutableIntStateOf(0) }

    // A new attempt value cancels the running coroutine and starts a fresh one. The resets below
    // are needed because the remembered values keep their old contents across retries.
    LaunchedEffect(attempt) {
        stuck = false
        code = ""
        status = "Готовим код…"
        try {
            // A failure here skips polling and lands in the outer catch, which sets stuck.
            val c = TVPairing.requestCode()
            code = c.code
            status = "Ожидаем телефон…"
            // expiresIn is in seconds, so 300 gives a deadline 300000 ms away, or about 150 polls
            // at two seconds each.
            val deadline = System.currentTimeMillis() + c.expiresIn * 1000L
            var pollErrors = 0
            var received = false
            while (System.currentTimeMillis() < deadline) {
                // The delay comes before the poll, so the first check happens two seconds after
                // the code appears.
                delay(2_000)
                // A failed poll doesn't end the wait; three failures in a row
                // are reported in the status.
                val r = try {
                    // The counter resets only after a poll succeeds, so pollErrors counts
                    // consecutive failures.
                    TVPairing.poll(c.code).also { pollErrors = 0 }
                } catch (_: Exception) {
                    pollErrors++
                    status = if (pollErrors >= 3) "Нет связи с сервером, пробуем ещё…" else "Ожидаем телефон…"
                    continue
                }
                // A ready status with a null or empty key is not accepted, and polling goes on.
                if (r.status == "ready" && !r.key.isNullOrEmpty()) {
                    status = "Ключ получен, подключаем…"
                    vm.importSubscriptionUrl(r.key)
                    delay(400)
                    received = true
                    break
                }
                // A server-side expiry ends the wait before the local deadline.
                if (r.status == "expired") break
            }
            // Reached on a server expiry, or when the deadline passes without a key.
            if (!received) {
                status = "Код истёк — обновите его"
                stuck = true
                // Leaves the effect with stuck set, which shows the retry button.
                return@LaunchedEffect
            }
            // Checks every 300 ms. If loading never clears, this keeps waiting until the effect is
            // cancelled.
            while (vm.state.value.loading) delay(300) // wait until the import finishes
            val err = vm.state.value.error
            // An error is shown only when no servers were loaded. An error alongside existing
            // servers leaves the key-received status in place.
            if (err.isNotEmpty() && vm.state.value.servers.isEmpty()) {
                status = err
                stuck = true
            }
        } catch (e: Exception) {
            // A null exception message falls back to a generic word.
            status = "Нет связи с сервером: ${e.message ?: "ошибка"}"
            stuck = true
        }
    }

    // Used by the one-dp box that separates the two columns.
    val divider = Color.White.copy(alpha = 0.12f)

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0E1A))
            .padding(horizontal = 56.dp, vertical = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // QR / code column
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Ключ с телефона", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            if (code.isNotEmpty()) {
                // Keyed on code, so the bitmap is rebuilt only when a new code arrives, not on
                // every status change.
                val qr = remember(code) {
                    TVPairing.qrBitmap(TVPairing.qrPayload(code), 420)
                }
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = "QR-код для получения ключа",
                    modifier = Modifier
                        .size(230.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White)
                        .padding(10.dp),
                )
                Spacer(Modifier.height(10.dp))
                Text(code, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            } else {
                Spacer(Modifier.height(60.dp))
                CircularProgressIndicator(color = Color(0xFF7C3AED))
                Spacer(Modifier.height(60.dp))
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Откройте OneKey VPN на телефоне →\n«Отправить на телевизор» и наведите камеру",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                status,
                color = if (stuck) Color(0xFFEF4444) else Color.White.copy(alpha = 0.45f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // Appears only after a failure path. Clicking it increments attempt, which restarts
            // the effect at 67.
            if (stuck) {
                Spacer(Modifier.height(10.dp))
                Button(
                    onClick = { attempt++ },
                ) { Text("Попробовать ещё раз") }
            }
        }

        // Divider
        Box(Modifier.width(1.dp).fillMaxHeight(0.6f).background(divider))

        // Manual entry column
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text("Ввести ключ", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            Text(
                "Ключ vless:// или ссылку-подписку из письма,\nбота или личного кабинета можно набрать пультом.",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            // Hands control to the caller, and this screen never sees the manually entered key.
            Button(
                onClick = onManual,
                modifier = Modifier.height(52.dp),
            ) { Text("Ввести вручную", fontWeight = FontWeight.Bold, fontSize = 15.sp) }
            Spacer(Modifier.height(12.dp))
            // Cancel shares onBack with the back-key handler, so both exit the same way.
            TextButton(onClick = onBack) { Text("Отмена", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp) }
        }
    }
}
