package su.fendetia.vpn

import android.content.Context

/**
 * Список RU-приложений, которые идут в обход VPN.
 */
object RuApps {
    /**
     * Key of the Boolean read by enabled() from the "onekey_state" preferences. Any code writing
     * this setting must use the same file and key, or enabled() will not see it.
     */
    const val PREF = "bypass_ru_apps"

    val PACKAGES = listOf(
        // Банки / финтех
        "ru.sberbankmobile",            // СберБанк
        "com.idamob.tinkoff.android",   // Т-Банк (Тинькофф)
        "ru.vtb24.mobilebanking.android", // ВТБ
        "ru.alfabank.mobile.android",   // Альфа-Банк
        "ru.raiffeisennews",            // Райффайзенбанк
        "ru.gazprombank.android.mobilebank.app", // Газпромбанк
        "ru.ozon.fintech.finance",      // OZON Bank
        "ru.nspk.mirpay",               // Mir Pay
        "ru.nspk.sbpay",                // SBPay
        // Маркетплейсы / доставка
        "ru.ozon.app.android",          // OZON
        "com.wildberries.ru",           // Wildberries
        "com.avito.android",            // Avito
        "ru.beru.android",              // Я.Маркет / Beru
        "ru.yandex.taxi",               // Я.Go / Яндекс.Go
        "ru.foodfox.client",            // Я.Еда / Яндекс.Еда
        // Яндекс-экосистема
        "ru.yandex.searchplugin",       // Яндекс (браузер/поиск)
        "ru.yandex.yandexmaps",         // Яндекс.Карты
        "ru.yandex.yandexnavi",         // Я.Навигатор
        "ru.kinopoisk",                 // Кинопоиск
        // VK и прочие сервисы
        "ru.vk.store",                  // RuStore
        "com.vkontakte.android",        // ВКонтакте
        "ru.oneme.app",                 // MAX (мессенджер)
        "ru.rostel",                    // Ростелеком
        "ru.rzd.pass",                  // РЖД Пассажирам
        // Операторы связи
        "ru.mts.mymts",                 // МТС
        "ru.megafon.mlk",               // МегаФон
        "ru.beeline.services",          // Билайн
        "ru.tele2.mytele2",             // Tele2 / TELE2
    )

    /**
     * getBoolean falls back to true when the key was never written. Bypass therefore counts as on
     * until the stored value is explicitly set to false.
     */
    fun enabled(context: Context): Boolean =
        context.getSharedPreferences("onekey_state", Context.MODE_PRIVATE)
            .getBoolean(PREF, true) // default ON
}
