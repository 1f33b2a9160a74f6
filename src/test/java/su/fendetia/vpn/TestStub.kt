package su.fendetia.vpn

import su.fendetia.stubs.StubServer

/** The stand-in server of stubs/ on the port that surefire points the app's address settings at. */
object TestStub {
    val server: StubServer by lazy { StubServer(18765).start() }
}
