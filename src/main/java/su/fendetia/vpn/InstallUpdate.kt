package su.fendetia.vpn

import android.content.Context
import android.widget.Toast

/** Скачивает и ставит обновление; текст ошибки, если он есть, показывается тостом. */
internal suspend fun installUpdate(updCtx: Context, info: AppUpdater.Info) {
    val err = AppUpdater.downloadAndInstall(updCtx, info)
    // A null result means nothing to report; only a non-null message is shown, as a long toast.
    if (err != null) {
        Toast.makeText(updCtx, err, Toast.LENGTH_LONG).show()
    }
}
