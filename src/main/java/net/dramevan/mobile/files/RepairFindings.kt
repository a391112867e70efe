/*
 * Fixes each fixable finding from the last Done state in turn, showing its localized area name as
 * the Repairing stage. A failing fix is logged and turned into a localized message, and the loop
 * goes on. A fresh check then runs, and Done publishes its findings together with every repair
 * message.
 */
package net.dramevan.mobile.files

import android.content.Context
import android.util.Log
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/** Applies the fix of each fixable finding, then checks again and publishes the new findings with the repair messages. */
internal suspend fun repairFindings(
    last: FileDoctor.State.Done,
    app: Context,
    redownloadSampData: () -> Unit,
) {
    val repairErrors = mutableListOf<String>()
    for (finding in last.findings.filter { it.fixable }) {
        val stage = L10n.s(app, finding.area.title)
        FileDoctor._state.value = FileDoctor.State.Repairing(stage)
        try {
            repairErrors += FileDoctor.fix(app, finding, redownloadSampData)
        } catch (e: Exception) {
            Log.e("urpfiles", "repair ${finding.fix} failed", e)
            repairErrors += L10n.s(
                app, R.string.files_repair_failed, stage, e.message ?: e.javaClass.simpleName,
            )
        }
    }
    // The progress fraction is ignored here, and only the scope name is shown while rechecking.
    val findings = FileDoctor.runCheck(app) { scope, _ ->
        FileDoctor._state.value = FileDoctor.State.Repairing(scope)
    }
    FileDoctor._state.value = FileDoctor.State.Done(findings, repairErrors)
    Log.i("urpfiles", "repair: ${repairErrors.joinToString(" ")}")
}
