/*
 * Turns a profile JSON object into an immutable AccountProfile, building each key with
 * AccountKey.from and using defaults for absent fields.
 */
package su.fendetia.vpn

import org.json.JSONException
import org.json.JSONObject

/**
 * Полный профиль пользователя после успешной авторизации.
 */
data class AccountProfile(
    val id: Int,
    val username: String?,
    val email: String,
    val isPaidUser: Boolean,
    val keys: List<AccountKey>,
    val paymentPending: Boolean,
    val bypassRU: Boolean?
) {
    /** Основной ключ — ключ с наибольшим expire. */
    val primaryKey: AccountKey?
        get() = keys.maxByOrNull { it.expire }

    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject): AccountProfile {
            val arr = mutableListOf<AccountKey>()
            // A missing or non-array "keys" field gives an empty key list, so primaryKey is then
            // null.
            o.optJSONArray("keys")?.let { keysArr ->
                for (i in 0 until keysArr.length()) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // aborts the whole profile parse.
                    arr.add(AccountKey.from(keysArr.getJSONObject(i)))
                }
            }
            // An empty username becomes null, and an absent or JSON-null bypass_ru stays null
            // rather than false.
            return AccountProfile(
                id = o.optInt("id"),
                username = o.optString("username").ifEmpty { null },
                email = o.optString("email"),
                isPaidUser = o.optBoolean("is_paid_user", false),
                keys = arr,
                paymentPending = o.optBoolean("payment_pending", false),
                bypassRU = if (o.has("bypass_ru") && !o.isNull("bypass_ru"))
                    o.optBoolean("bypass_ru") else null
            )
        }
    }
}
