/*
 * Holds one server's connection settings as an immutable value, where address, port, protocol and
 * uuid are required and every other setting is optional with a default.
 */
package su.fendetia.vpn

/**
 * Being a data class, equality covers all fields, so configs differing only in name are unequal;
 * copy() changes one setting without altering the original.
 */
data class ServerConfig(
    val address: String,
    val port: Int,
    val protocol: String,
    val uuid: String,
    val flow: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val fingerprint: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val network: String? = null,
    val path: String? = null,
    val host: String? = null,
    val alpn: String? = null,
    val obfsPassword: String? = null,
    val xhttpMode: String? = null,
    val xhttpExtra: String? = null,
    val insecure: Boolean = false,
    val ssMethod: String? = null,
    val name: String = ""
)
