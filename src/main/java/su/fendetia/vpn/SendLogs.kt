/*
 * Uploads the log through LogUploader and maps each result to a user-facing note in sendState. It
 * then clears the sending flag so the UI can react.
 */
package su.fendetia.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun sendLogs(
    context: Context,
    vm: AppViewModel,
    sendState: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val note = when (val result = LogUploader.upload(context, vm, true)) {
        LogUploader.Result.Sent ->
            "Журнал отправлен в поддержку. Ваш ID: ${LogUploader.code(context)}"
        LogUploader.Result.NoSubscription ->
            "Нет подписки — журнал некуда отправить. Скопируйте его кнопкой слева."
        is LogUploader.Result.Failed ->
            "Не отправилось (${result.why}). Скопируйте журнал и пришлите в чат."
        // Skipped maps to null, which clears any earlier note.
        LogUploader.Result.Skipped -> null
    }
    sendState.value = note
    // The flag is reset only after the note is written.
    sending.value = false
}
