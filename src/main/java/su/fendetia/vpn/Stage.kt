/*
 * Private enum of three stages, usable only within this file.
 */
package su.fendetia.vpn

private enum class Stage { EMAIL, VERIFY, CHAT }
