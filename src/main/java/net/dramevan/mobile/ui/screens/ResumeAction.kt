package net.dramevan.mobile.ui.screens

import androidx.compose.runtime.MutableState

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback that resumes play.
 */
internal class ResumeAction(
    private val vm: LauncherViewModel,
    private val playUi: LauncherViewModel.PlayUi,
    private val quickWarned: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegates to homeScreenResume, sharing the quickWarned state with the play path.
     */
    override fun invoke() = homeScreenResume(vm, playUi, quickWarned)
}

/** Back to the running game, without the join gate. */
internal fun homeScreenResume(
    vm: LauncherViewModel,
    playUi: LauncherViewModel.PlayUi,
    quickWarned: MutableState<Boolean>,
) {
    vm.play(false, quickWarned.value, playUi)
}
