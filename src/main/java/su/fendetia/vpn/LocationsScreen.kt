/*
 * Shows the location picker: an auto-select row followed by one row per server in state.servers,
 * all drawn by LocationRow. Each server row reads its ping result and load from ServerPingStore
 * during composition and maps them to a label and a colour. A tap calls vm.select, with null for
 * auto or with the server, and then onPicked, in that order. A ping refresh starts once when the
 * screen enters composition.
 */
package su.fendetia.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * Шторка «Локации»: автовыбор и список серверов с пингом и нагрузкой. Выбор вызывает
 * vm.select (null — авто) и onPicked. При открытии обновляем пинги (при активном VPN
 * refresh только гасит проверки).
 */
@Composable
fun LocationsScreen(state: UiState, vm: AppViewModel, onPicked: () -> Unit) {
    // Keyed on Unit, so the refresh runs once per entry into composition. Changes to the server
    // list while the screen is open do not start another one.
    LaunchedEffect(Unit) {
        // Connecting counts as busy just like connected, so a connection in progress is treated as
        // an active one.
        ServerPingStore.refresh(state.servers, vpnBusy = state.connected || state.connecting)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 24.dp)
    ) {
        Text("Локации", color = Palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            fontFamily = InterFontFamily)
        Spacer(Modifier.height(14.dp))
        // The auto row passes an empty ping, so LocationRow draws no ping text for it. It is
        // highlighted whenever state.isAuto is true.
        LocationRow(
            lead = {
                Box(Modifier.size(30.dp).clip(CircleShape).background(Palette.accent.copy(alpha = 0.3f)),
                    contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Bolt, contentDescription = null, tint = Palette.textPrimary,
                        modifier = Modifier.size(18.dp))
                }
            },
            title = "Автовыбор",
            subtitle = "Лучший сервер по пингу и нагрузке",
            ping = "",
            pingColor = Palette.textSecondary,
            selected = state.isAuto,
            onClick = { vm.select(null); onPicked() }
        )
        state.servers.forEach { server ->
            val r = ServerPingStore.result(server)
            // As an expression, this when must cover every State value, so adding a state to
            // ServerPingStore.State requires a branch here.
            val (ping, color) = when (r.state) {
                // An ALIVE server without displayMs shows the online text instead of a number. For
                // example, displayMs 42 shows "42 мс".
                ServerPingStore.State.ALIVE ->
                    (r.displayMs?.let { "$it мс" } ?: "в сети") to Palette.ping
                ServerPingStore.State.DEAD -> "недоступен" to Palette.danger
                ServerPingStore.State.CHECKING -> "…" to Palette.textSecondary
                ServerPingStore.State.IDLE -> "—" to Palette.textSecondary
            }
            // Load is scaled by 100 and rounded. For example, 0.374 becomes 37.4, which rounds to
            // 37, giving "Нагрузка 37%". A null load gives an empty subtitle, which LocationRow
            // skips.
            val load = ServerPingStore.loadOf(server)
            // Server rows match the selection by identityKey and never while auto is on, so the
            // auto row and a server row are not highlighted together.
            LocationRow(
                lead = { Text(server.countryFlag, fontSize = 24.sp) },
                title = server.displayName,
                subtitle = load?.let { "Нагрузка ${(it * 100).roundToInt()}%" } ?: "",
                ping = ping,
                pingColor = color,
                selected = !state.isAuto && state.selected?.identityKey == server.identityKey,
                onClick = { vm.select(server); onPicked() }
            )
        }
    }
}

/**
 * Draws one tappable card. Being selected tints the background, draws the border in the accent
 * colour and adds a check icon. An empty subtitle or ping hides that part.
 */
@Composable
private fun LocationRow(
    lead: @Composable () -> Unit,
    title: String,
    subtitle: String,
    ping: String,
    pingColor: Color,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(16.dp)
    // Order matters here. The bottom padding comes before clip, so the gap lies outside the card.
    // Clip comes before background and clickable, so the fill and ripple stay inside the rounded
    // shape. The inner padding comes last, so the whole card, padding included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clip(shape)
            .background(if (selected) Palette.accent.copy(alpha = 0.18f) else Palette.card)
            .border(1.dp, if (selected) Palette.accent else Palette.cardBorder, shape)
            .dpadFocus(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        lead()
        Spacer(Modifier.width(12.dp))
        // With weight(1f), the title takes only the space left after the lead, ping and check. A
        // long name is cut with an ellipsis instead of pushing those items off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotEmpty()) Text(subtitle, color = Palette.textSecondary, fontSize = 12.sp)
        }
        // The spacers sit inside the conditions, so a hidden ping or check leaves no empty gap.
        if (ping.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(ping, color = pingColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Filled.Check, contentDescription = "Выбрано", tint = Palette.accentStat,
                modifier = Modifier.size(18.dp))
        }
    }
}
