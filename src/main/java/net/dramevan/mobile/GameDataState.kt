package net.dramevan.mobile

/** Loading state of the game data. */
sealed interface GameDataState {
    data object Checking : GameDataState
    data object Ready : GameDataState
    /**
     * Progress is a Float; its range is not enforced here.
     */
    data class Downloading(val progress: Float) : GameDataState
    /**
     * Message is already user-facing text.
     */
    data class Failed(val message: String) : GameDataState
}
