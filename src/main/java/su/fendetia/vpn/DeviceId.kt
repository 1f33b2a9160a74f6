package su.fendetia.vpn

import android.content.Context
import java.util.UUID

/**
 * Идентификатор устройства: генерируется один раз (случайный UUID) и хранится в prefs.
 */
object DeviceId {
    private const val PREFS = "onekey_device"
    private const val KEY = "hwid_v1"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id is always returned as is. A new UUID is made only when none is saved, and
        // apply() writes it in the background.
        prefs.getString(KEY, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, fresh).apply()
        return fresh
    }
}
