package net.dramevan.mobile

/**
 * The launcher's face of its native library. When the library can't be loaded, [isLoaded] is
 * false and each ...OrNull call answers null, as does one the library does not hold.
 */
object NativeBridge {
    private const val LIBRARY = "urpclient"

    val isLoaded: Boolean = try {
        System.loadLibrary(LIBRARY)
        true
    } catch (_: Throwable) {
        false
    }

    /** A client serial made from two random seeds. */
    external fun newClientSerial(a: Long, b: Long): String

    private external fun version(): String?

    /** [state, signers] of the app's own signature; "other-signer" for a copy. */
    private external fun buildCheck(): Array<String>?

    private external fun identifyGame(path: String, version: String): Array<String>?

    fun versionOrNull(): String? = call { version() }

    fun buildCheckOrNull(): Array<String>? = call { buildCheck() }

    fun identifyGameOrNull(path: String, version: String): Array<String>? =
        call { identifyGame(path, version) }

    private inline fun <T> call(block: () -> T?): T? =
        if (!isLoaded) null else try { block() } catch (_: UnsatisfiedLinkError) { null }
}
