package net.dramevan.mobile

/** What the launcher shows while the game is warming up behind it. */
sealed interface WarmState {
    data object None : WarmState
    /**
     * percent stays within 0..95 while loading.
     */
    data class Loading(val percent: Int) : WarmState
    data object Ready : WarmState
}
