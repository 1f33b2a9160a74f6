/*
 * Immutable data holding a product's id, title and price, each as text.
 */
package su.fendetia.vpn

data class StoreProduct(
    val id: String,
    val title: String,
    val price: String,
)
