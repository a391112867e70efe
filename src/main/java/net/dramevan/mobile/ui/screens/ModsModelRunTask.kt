/*
 * Runs block, then resets Working to Idle and refreshes, even if block throws.
 */
package net.dramevan.mobile.ui.screens

internal suspend fun ModsModel.runTask(block: suspend () -> Unit) {
    try {
        block()
    } finally {
        // A state other than Working that block set is left as it is.
        if (_task.value is ModsModel.Task.Working) _task.value = ModsModel.Task.Idle
        refresh()
    }
}
