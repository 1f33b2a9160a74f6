/*
 * Renders the subscription purchase sheet, choosing a layout by whether the device is a TV. On
 * other devices it draws nothing and calls onWebPay once, handing payment off to the web. On a TV
 * it shows a heading and then either a loading row or one clickable card per StoreProduct, and
 * each card passes that product's id to onBuy. A non-blank billingStatus is shown below the list,
 * and a final button calls onWebPay.
 */
package su.fendetia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * On TV shows the Google Play products to buy.
 * On other devices hands off to web payment via [onWebPay].
 */
@Composable
fun PurchaseSheet(
    products: List<StoreProduct>,
    billingStatus: String,
    onBuy: (String) -> Unit,
    onWebPay: () -> Unit
) {
    val context = LocalContext.current
    // The device check runs once and is remembered, so recomposition does not repeat it and the
    // branch below stays fixed for this composition.
    val isTv = remember { isTvDevice(context) }

    if (!isTv) {
        // The Unit key makes the effect run once when the sheet enters composition, not on every
        // recomposition, so onWebPay is not called repeatedly; the return leaves the non-TV sheet
        // empty.
        LaunchedEffect(Unit) { onWebPay() }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Продлить подписку",
            color = Palette.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Оплата через Google Play",
            color = Palette.textPrimary.copy(alpha = 0.45f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))

        // An empty list shows a spinner with a message pointing to payment on the site; the
        // spinner keeps turning as long as products stays empty.
        if (products.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Palette.accent,
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "Тарифы Google Play недоступны — оплатите на сайте vpnsite.example",
                    color = Palette.textPrimary.copy(alpha = 0.6f),
                    fontSize = 14.sp
                )
            }
        } else {
            val cardShape = RoundedCornerShape(16.dp)
            // In each card's modifier chain, the bottom padding comes before clip and clickable,
            // so the gap between cards is outside the card and outside its click area. The inner
            // padding comes after clickable, so the whole card surface, padding included, responds
            // to a click.
            products.forEach { product ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clip(cardShape)
                        .background(Color.White.copy(alpha = 0.045f))
                        .border(1.dp, Color.White.copy(alpha = 0.07f), cardShape)
                        .clickable { onBuy(product.id) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight makes this column take all width the price does not need, which
                    // keeps the price at the right edge. Titles are cut to a single line.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = product.title,
                            color = Palette.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        Text(
                            text = "Google Play",
                            color = Palette.textPrimary.copy(alpha = 0.4f),
                            fontSize = 11.5.sp
                        )
                    }
                    Text(
                        text = product.price,
                        color = Palette.accent,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // A blank status draws neither the text nor its spacer.
        if (billingStatus.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = billingStatus,
                color = Palette.glowConnected,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        // Clicking hands off to the same onWebPay callback that the non-TV path calls
        // automatically.
        TextButton(onClick = onWebPay) {
        }
        Spacer(Modifier.height(10.dp))
    }
}
