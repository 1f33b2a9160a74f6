/*
 * Sends a picked content URI to video or photo loading by its MIME type, decoding on the IO
 * dispatcher and writing results into caller-owned Compose state; whichever loads clears the
 * other's bytes.
 */
package su.fendetia.vpn

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the picked attachment as a video (by MIME type) or as a photo and updates the chat state.
internal suspend fun pickPhoto(
    context: Context,
    uri: Uri,
    status: MutableState<String?>,
    statusIsError: MutableState<Boolean>,
    photo: MutableState<ByteArray?>,
    video: MutableState<ByteArray?>,
    videoMime: MutableState<String>,
    photoPreview: MutableState<Bitmap?>,
) {
    // A null MIME type becomes empty, so unknown content goes down the photo path.
    val mime = context.contentResolver.getType(uri).orEmpty()
    if (mime.startsWith("video/")) {
        val decoded = withContext(Dispatchers.IO) { loadVideo(context, uri) }
        // On failure the earlier attachment is kept and only an error status is set.
        if (decoded == null) {
            setStatus(
                status,
                statusIsError,
                "Видео больше 60 МБ — обрежьте или снимите короче",
                isError = true
            )
            return
        }
        photo.value = null
        video.value = decoded.first
        videoMime.value = mime
        photoPreview.value = decoded.second
        return
    }
    // A null photo result returns silently, setting no status and keeping the earlier attachment.
    val result = withContext(Dispatchers.IO) { decodePhoto(context, uri) } ?: return
    video.value = null
    photo.value = result.first
    photoPreview.value = result.second
}
