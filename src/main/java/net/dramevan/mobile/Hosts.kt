package net.dramevan.mobile

/**
 * Where the outside hosts that the code names (https://…) are reached. Unset, each address is
 * used as written. The setting (system property [PROPERTY], a base such as http://127.0.0.1:8080)
 * sends every one of them to that base instead, with the original host as the first path segment,
 * so that runs and tests here reach the stand-ins in stubs/ on this machine.
 */
object Hosts {
    const val PROPERTY = "net.dramevan.mobile.hosts"

    @JvmStatic
    fun url(address: String): String {
        val base = System.getProperty(PROPERTY)?.trimEnd('/') ?: return address
        val rest = address.substringAfter("://", "")
        return if (rest.isEmpty()) address else "$base/$rest"
    }
}
