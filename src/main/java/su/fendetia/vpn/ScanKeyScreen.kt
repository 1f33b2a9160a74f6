/*
 * Shows a full-screen QR scanner whose result is routed one of two ways: a TV pairing link is
 * parsed by TVPairing and, when a subscription URL is known, the key is pushed to the TV; any
 * other QR goes through extractKey and the result is handed to onScanned. Compose state flags
 * decide which view is shown: the success message, the camera preview, or the permission request.
 * The same flags also gate the scanner callback so that repeated frames are ignored. extractKey is
 * a plain function that turns raw QR text into a key or null.
 */
package su.fendetia.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

// Scans either a key QR (handed to onScanned) or a TV pairing QR (the subscription key is
// sent to the TV).
@Composable
fun ScanKeyScreen(subscriptionUrl: String?, onScanned: (String) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Single line of feedback under the preview; an empty string hides it.
    var hint by remember { mutableStateOf("") }
    // Set once a key is handed on so only the first hit is imported.
    var handled by remember { mutableStateOf(false) }
    // Once true, the preview is replaced by the confirmation and the close button is relabelled.
    var sentToTv by remember { mutableStateOf(false) }
    // True while a push to the TV is running; it blocks new scans and dims the hint colour.
    var sending by remember { mutableStateOf(false) }
    // Starts from the current grant, so a user who already allowed the camera sees the preview
    // without a prompt.
    var hasCamera by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
        )
    }
    // Set after the user answers the camera prompt once, so we can tell a still-soft
    // first decline apart from a permanent "don't ask again".
    var permAsked by remember { mutableStateOf(false) }

    // Records the answer and marks that the prompt was answered, which permanentlyDenied below
    // depends on.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasCamera = granted
        permAsked = true
    }
    // Keyed on Unit, so it runs once when the screen enters composition and asks only if the
    // camera is not yet granted.
    LaunchedEffect(Unit) {
        if (!hasCamera) permLauncher.launch(Manifest.permission.CAMERA)
    }

    // System back behaves the same as the close button.
    androidx.activity.compose.BackHandler(onBack = onClose)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0E1A))
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(20.dp))
        Text("Сканировать QR-код", color = Color.White, fontSize = 22.sp,
            fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("QR со страницы подписки, из письма или с экрана телевизора",
            color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp))
        Spacer(Modifier.height(12.dp))

        // The branches are mutually exclusive, and sentToTv is tested first so the success view
        // wins even though the camera is still granted.
        if (sentToTv) {
            Spacer(Modifier.weight(1f))
            Text(
                "Отправлено на телевизор ✓", color = Color(0xFF22C55E),
                fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Телевизор подключится сам через пару секунд.",
                color = Color.White.copy(alpha = 0.6f),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
        } else if (hasCamera) {
            // The factory runs once per view, so the callback reads the state flags at each decode
            // rather than capturing them. The guard drops results after a key was handed on, while
            // a push runs, or after a successful push, because the scanner keeps reporting frames.
            AndroidView(
                factory = { ctx ->
                    createScannerView(ctx, lifecycleOwner) { raw ->
                        if (handled || sending || sentToTv) return@createScannerView
                        val text = raw.trim()
                        // Checked before extractKey; extractKey also rejects this prefix, so a TV
                        // link is never imported as a key.
                        if (text.startsWith("onekeyvpn://tv", ignoreCase = true)) {
                            val code = TVPairing.parseCode(raw)
                            if (code == null) {
                                hint = "Это не код OneKey VPN"
                                return@createScannerView
                            }
                            // Without a subscription URL there is nothing to send, so the user is
                            // told to add a key first.
                            if (!subscriptionUrl.isNullOrEmpty()) {
                                // We have the subscription URL: push the key to the TV.
                                sending = true
                                hint = "Отправляем на телевизор…"
                                // Launched in the composition's scope, so leaving the screen
                                // cancels the push.
                                scope.launch {
                                    try {
                                        TVPairing.sendKey(subscriptionUrl, code)
                                        sentToTv = true
                                        hint = ""
                                    } catch (e: Exception) {
                                        hint = e.message ?: "Не удалось отправить"
                                    }
                                    // Cleared on both outcomes. After a failure the next decode of
                                    // the TV code retries; after success, sentToTv keeps blocking
                                    // further scans.
                                    sending = false
                                }
                            } else {
                                hint = "Сначала добавьте ключ, потом отправляйте его на телевизор"
                            }
                        } else {
                            val key = extractKey(text)
                            if (key == null) {
                                hint = "QR-код не содержит ключа или ссылки-подписки"
                                return@createScannerView
                            }
                            // Set before onScanned so that further frames of the same QR cannot
                            // import it a second time.
                            handled = true
                            onScanned(key)
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(16.dp)
                    .clip(RoundedCornerShape(20.dp)),
                onRelease = { releaseScannerView(it) },
            )
            if (hint.isNotEmpty())
                // The hint is dimmed while sending because it is progress text; otherwise it is an
                // error and shown red.
                Text(hint, color = if (sending) Color.White.copy(alpha = 0.7f) else Color(0xFFEF4444),
                    modifier = Modifier.padding(horizontal = 24.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        } else {
            Spacer(Modifier.weight(1f))
            Text("Нужен доступ к камере, чтобы отсканировать QR-код.",
                color = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.padding(24.dp),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            // After a permanent denial the launcher shows no dialog, so the button
            // opens the app's settings instead.
            val activity = context as? Activity
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after "don't ask again", so permAsked separates the two. Before any answer, this is
            // false and the button asks again; after one decline the rationale is true and it
            // still asks; after a permanent denial it opens settings.
            val permanentlyDenied = activity != null && !hasCamera && permAsked &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.CAMERA)
            Button(onClick = {
                if (permanentlyDenied) {
                    // Any failure to start the settings screen is swallowed, so tapping the button
                    // never crashes the screen.
                    runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                                Uri.fromParts("package", context.packageName, null)))
                    }
                } else {
                    permLauncher.launch(Manifest.permission.CAMERA)
                }
            }) { Text(if (permanentlyDenied) "Открыть настройки" else "Разрешить камеру") }
            Spacer(Modifier.weight(1f))
        }

        // The close button is shown in every state, including after a successful push.
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onClose,
            modifier = Modifier.padding(bottom = 20.dp)) {
            Text(if (sentToTv) "Готово" else "Закрыть")
        }
    }
}

// Anything with a scheme is taken as the key as-is, except the TV pairing link. okvpn://
// wraps the key in its "url" query parameter or last path segment; only a value with a
// scheme is accepted from it.
fun extractKey(raw: String): String? {
    // Surrounding whitespace from the QR payload would otherwise defeat the prefix checks.
    val text = raw.trim()
    if (text.startsWith("okvpn://", ignoreCase = true)) {
        val uri = runCatching { Uri.parse(text) }.getOrNull()
        val wrapped = (uri?.getQueryParameter("url") ?: uri?.lastPathSegment)
            ?.trim() ?: return null
        return wrapped.takeIf { it.contains("://") }
    }
    return if (text.contains("://") && !text.startsWith("onekeyvpn://tv", ignoreCase = true)) text
    else null
}
