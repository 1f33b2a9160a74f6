package su.fendetia.vpn

import org.json.JSONObject

/**
 * Тариф для UI выбора.
 */
data class AccountTariff(
    val code: String,
    val price: Double,
    val days: Int,
    val label: String,
    val payLabel: String?
) {
    /** Человекочитаемая кнопка: payLabel если есть, иначе label. */
    val displayLabel: String
        get() = payLabel?.takeIf { it.isNotEmpty() } ?: label

    /** Цена как текст в рублях для UI. */
    val priceText: String
        get() = if (price == kotlin.math.floor(price)) {
            "${price.toInt()} руб."
        } else {
            "%.2f руб.".format(price)
        }

    companion object {
        /**
         * A missing price becomes 0.0 and shows "0 руб.". Whole prices drop decimals, so 199.0
         * shows "199 руб." and 199.5 shows "199.50 руб.".
         */
        fun from(o: JSONObject): AccountTariff = AccountTariff(
            code = o.optString("code"),
            price = o.optDouble("price", 0.0),
            days = o.optInt("days", 0),
            label = o.optString("label"),
            payLabel = o.optString("pay_label").ifEmpty { null }
        )
    }
}
