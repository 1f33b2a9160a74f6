package su.fendetia.vpn

import org.json.JSONObject

/**
 * Подписка из payload.
 */
data class AccountKey(
    /** Панельный username. */
    val username: String,
    /** Timestamp истечения. 0 — если сервер не вернул значение. */
    val expire: Long,
    /** Дата истечения строкой. */
    val expireDate: String,
    /** Активен ли ключ. */
    val isActive: Boolean,
    /** URL подписки. */
    val subscriptionURL: String,
    /** Использованный трафик в байтах. null если сервер его не вернул. */
    val usedTraffic: Long?,
    /** Статус ключа. null если сервер вернул пустую строку или ничего. */
    val status: String?
) {
    val trafficUsageText: String?
        get() = usedTraffic?.let { formatTraffic(it) }

    companion object {
        /** Конвертирует байты в "X ГБ" или "X МБ" для UI. */
        internal fun formatTraffic(bytes: Long): String {
            // Units are binary: 1024 × 1024 bytes make a megabyte, and 1024 megabytes make a
            // gigabyte.
            val mb = bytes / 1024.0 / 1024.0
            val gb = mb / 1024.0
            // From 1.0 GB up it shows one decimal, otherwise whole megabytes. 1610612736 bytes
            // gives "1.5 ГБ" and 524288000 gives "500 МБ". The decimal separator follows the
            // default locale.
            return if (gb >= 1.0) "%.1f ГБ".format(gb)
            else "%.0f МБ".format(mb)
        }

        /**
         * used_traffic is null when absent or JSON null, unlike a reported zero.
         */
        fun from(o: JSONObject): AccountKey = AccountKey(
            username = o.optString("username"),
            expire = o.optLong("expire", 0L),
            expireDate = o.optString("expire_date"),
            isActive = o.optBoolean("is_active", false),
            subscriptionURL = o.optString("subscription_url"),
            usedTraffic = if (o.has("used_traffic") && !o.isNull("used_traffic"))
                o.optLong("used_traffic") else null,
            status = o.optString("status").ifEmpty { null }
        )
    }
}
