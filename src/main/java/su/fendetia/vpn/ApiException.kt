package su.fendetia.vpn

/** Исключение API с кодом статуса. */
class ApiException(val statusCode: Int, message: String) : Exception(message)
