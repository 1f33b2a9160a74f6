/*
 * Enumerates three start outcomes: READY, PASSWORD_REQUIRED and FAILED.
 */
package su.fendetia.vpn

enum class StartResult { READY, PASSWORD_REQUIRED, FAILED }
