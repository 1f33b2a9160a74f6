/*
 * Immutable snapshot of the app's screen state: sign-in, account, servers, bypass options,
 * connection progress and subscription figures.
 */
package su.fendetia.vpn

/**
 * Defaults describe a fresh launch: bootstrapping, not authenticated, auto selection and both
 * bypass flags on. Profile, selected and connectedAt stay null until set, and every change is a
 * new instance made with copy().
 */
data class UiState(
    val bootstrapping: Boolean = true,
    val authenticated: Boolean = false,
    val email: String = "",
    val pendingEmail: String = "",
    val profile: AccountProfile? = null,
    val tariffs: List<AccountTariff> = emptyList(),
    val servers: List<Server> = emptyList(),
    val selected: Server? = null,
    val isAuto: Boolean = true,
    val bypassRU: Boolean = true,
    val bypassRuApps: Boolean = true,
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val loading: Boolean = false,
    val error: String = "",
    val passwordRequired: Boolean = false,
    val otpSent: Boolean = false,
    val connectedAt: Long? = null,
    val subExpire: Long = 0L,
    val subUsed: Long = 0L,
    val subTotal: Long = 0L,
    val subTitle: String = "",
    val subWebUrl: String = "",
    val hideExpiryBanner: Boolean = false
)
