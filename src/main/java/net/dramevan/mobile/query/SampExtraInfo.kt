/*
 * Immutable value type holding four text fields, compared and copied by value.
 */
package net.dramevan.mobile.query

data class SampExtraInfo(
    val discord: String,
    val lightBanner: String,
    val darkBanner: String,
    val logo: String,
)
