/*
 * Query error type whose IOException superclass lets existing IOException handlers catch it.
 */
package net.dramevan.mobile.query

import java.io.IOException

class SampQueryException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
