package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.MutableState

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback that resumes play.
 */
private class ResumeAction(
    private val vm: LauncherViewModel,
    private val playUi: PlayUi,
    private val quickWarned: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegates to homeScreenResume, sharing the quickWarned state with the play path.
     */
    override fun invoke() = homeScreenResume(vm, playUi, quickWarned)
}
