/*
 * Immutable value pairing a player name with an integer score, compared by value.
 */
package net.dramevan.mobile.query

data class SampPlayer(
    val name: String,
    val score: Int,
)
