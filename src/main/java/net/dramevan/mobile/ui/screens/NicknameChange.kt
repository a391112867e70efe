/*
 * Adapts a (String) -> Unit callback to the view model's nickname handler, passing each edit
 * unchanged.
 */
package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.LauncherViewModel

/**
 * [HomeScreen] callback for nickname edits.
 */
internal class NicknameChange(private val vm: LauncherViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = vm.onNicknameChange(p1)
}
