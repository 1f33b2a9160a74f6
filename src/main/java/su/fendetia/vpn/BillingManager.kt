/*
 * Runs subscription purchases through the Play Billing client. connect() opens the client, loads
 * details for the four PRODUCT_IDS into products (cheapest first) and replays the subscriptions
 * the account already owns. New purchases from purchasesListener and replayed ones from restore()
 * both go through handlePurchase(). handlePurchase() passes the token and product id to
 * onPurchaseVerified and acknowledges only when that returns true. The UI reads the products and
 * status flows, calls launch() with an entry from products once connect() has filled it, and calls
 * disconnect() when done.
 */
package su.fendetia.vpn

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * onPurchaseVerified decides whether a purchase gets acknowledged: it is called for each PURCHASED
 * purchase, including replays of ones already acknowledged.
 */
class BillingManager(
    context: Context,
    private val scope: CoroutineScope,
    private val onPurchaseVerified: (token: String, productId: String) -> Boolean,
) {
    /**
     * Stays empty until a product query succeeds; a failed query keeps the previous list.
     */
    private val _products = MutableStateFlow<List<ProductDetails>>(emptyList())
    val products: StateFlow<List<ProductDetails>> = _products.asStateFlow()
    /**
     * An empty string means nothing to show; it is cleared on user cancel.
     */
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * An OK code with a null list falls into the last branch, so it shows an error too.
     */
    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            purchases.forEach { handlePurchase(it) }
        } else if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            _status.value = ""
        } else {
            _status.value = "Ошибка оплаты: ${result.debugMessage}"
        }
    }

    /**
     * The listener is fixed at build time, so every launchBillingFlow result arrives in
     * purchasesListener.
     */
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchasesListener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /**
     * If the client is already connected, only the product list is refreshed and restore() is
     * skipped; after a successful setup, both queries run.
     */
    fun connect() {
        if (client.connectionState == BillingClient.ConnectionState.CONNECTED) {
            queryProducts()
            return
        }
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProducts()
                    restore() // восстановить покупки
                }
            }
            // Nothing reconnects here; a dropped connection is picked up only by the next
            // connect() call.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Any exception thrown by endConnection is swallowed by runCatching.
     */
    fun disconnect() { runCatching { client.endConnection() } }

    private fun queryProducts() {
        val list = PRODUCT_IDS.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it).setProductType(BillingClient.ProductType.SUBS).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(list).build()
        client.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK)
                // A product with no offer or pricing phase sorts as Long.MAX_VALUE and lands last;
                // for example, 149000000 micros sorts before 990000000.
                _products.value = details.productDetailsList.sortedBy { firstPhasePriceMicros(it) }
        }
    }

    // восстановление: активные подписки текущего аккаунта Google
    private fun restore() {
        val p = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS).build()
        // Each returned purchase goes through handlePurchase() again, so already acknowledged ones
        // reach onPurchaseVerified but skip the acknowledge and status steps.
        client.queryPurchasesAsync(p) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK)
                purchases.forEach { handlePurchase(it) }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and other non-PURCHASED states are ignored without any status change.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        // Only the first product of the purchase is passed on; an empty product list gives an
        // empty string.
        val productId = purchase.products.firstOrNull().orEmpty()
        val ok = onPurchaseVerified(purchase.purchaseToken, productId)
        // A failure on an already acknowledged purchase returns without setting any message.
        if (!ok) {
            // Привязка не удалась — НЕ acknowledge: Google вернёт деньги
            // автоматически; пользователю показываем что делать.
            if (!purchase.isAcknowledged) {
                // Status writes in this method are posted to Main through scope, so they land
                // after handlePurchase() returns.
                scope.launch(Dispatchers.Main) {
                    _status.value = "Покупку не удалось привязать к ключу — Google вернёт деньги " +
                        "автоматически. Оплатите на сайте vpn-shop.example"
                }
            }
            return
        }
        if (!purchase.isAcknowledged) {
            val ack = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()
            // The acknowledge result is not checked; the success message is set right after the
            // request is sent.
            client.acknowledgePurchase(ack) { }
            scope.launch(Dispatchers.Main) { _status.value = "Подписка активирована" }
        }
    }

    fun launch(activity: Activity, product: ProductDetails) {
        // The first offer's token is used; a product with no offers returns without opening the
        // flow, and the outcome of an opened flow arrives in purchasesListener.
        val offer = product.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        val paramsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offer).build()
        )
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(paramsList).build())
    }

    /**
     * Returns null if the offer list, the phase list or either first element is missing.
     */
    private fun firstPhase(p: ProductDetails): ProductDetails.PricingPhase? =
        p.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()

    /**
     * Yields an empty string when firstPhase() is null.
     */
    fun priceOf(p: ProductDetails): String = firstPhase(p)?.formattedPrice.orEmpty()
    /**
     * Falls back to title only when name is empty.
     */
    fun titleOf(p: ProductDetails): String = p.name.ifEmpty { p.title }

    private fun firstPhasePriceMicros(p: ProductDetails): Long =
        firstPhase(p)?.priceAmountMicros ?: Long.MAX_VALUE

    companion object {
        val PRODUCT_IDS = listOf("sub_1month", "sub_3months", "sub_6months", "sub_12months")
    }
}
