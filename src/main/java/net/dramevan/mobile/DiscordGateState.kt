/*
 * Models the Discord gate as a sealed set of states, each carrying the target server, so an
 * exhaustive when must handle every case.
 */
package net.dramevan.mobile

import net.dramevan.mobile.data.ServerAddress

/**
 * States of the Discord gate; every state carries the server being joined.
 */
sealed interface DiscordGateState {
    /**
     * Declared on the interface so any state's server can be read without first matching its
     * subtype.
     */
    val server: ServerAddress

    data class Loading(override val server: ServerAddress) : DiscordGateState
    data class Ask(override val server: ServerAddress) : DiscordGateState
    data class Code(override val server: ServerAddress, val state: String, val code: String) : DiscordGateState
    data class Waiting(override val server: ServerAddress, val state: String) : DiscordGateState
    data class Banned(override val server: ServerAddress) : DiscordGateState
    data class NotMember(override val server: ServerAddress) : DiscordGateState
    data class Expired(override val server: ServerAddress) : DiscordGateState
    /**
     * Failed is the only state that carries a message text.
     */
    data class Failed(override val server: ServerAddress, val message: String) : DiscordGateState
}
