package su.fendetia.vpn

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import su.fendetia.stubs.StubServer

/** The stand-in server of stubs/ on the port that surefire points the app's address settings at. */
object TestStub {
    val server: StubServer by lazy { StubServer(18765).start() }
}

/**
 * AndroidViewModelFactory keeps the first test's Application in a static (a device has only one):
 * dropped before each test's activity starts, so its AppViewModel gets this test's Application and prefs.
 */
class FreshViewModels : ExternalResource() {
    override fun before() = dropStaleViewModelFactory()
}

fun dropStaleViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
