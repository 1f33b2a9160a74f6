package su.fendetia.vpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeWithoutKey() {
        TestStub.server
        compose.waitUntil(5_000) { !compose.activity.vm.state.value.bootstrapping }
        compose.onNodeWithText("Ключ не добавлен").assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("Получить ключ").fetchSemanticsNodes().isNotEmpty())
    }
}
