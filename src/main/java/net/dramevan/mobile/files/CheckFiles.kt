/*
 * Runs FileDoctor's check and streams its progress into the shared FileDoctor._state as Checking,
 * then replaces that state with Done holding the findings. A thrown exception becomes one SETTINGS
 * warning finding, so Done is still published. Finally it logs the counts and every non-OK finding
 * with its file names and mods.
 */
package net.dramevan.mobile.files

import android.content.Context
import android.util.Log
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/** Runs the check, publishes its findings and logs the ones that are not OK. */
internal suspend fun checkFiles(app: Context) {
    val findings = try {
        FileDoctor.runCheck(app) { scope, fraction ->
            FileDoctor._state.value = FileDoctor.State.Checking(scope, fraction)
        }
    } catch (e: Exception) {
        // The failure is kept as a finding so the Done state below is still set.
        Log.e("urpfiles", "check failed", e)
        listOf(
            Finding(
                Area.SETTINGS, Severity.WARN,
                L10n.s(app, R.string.files_check_stopped),
                e.message ?: e.javaClass.simpleName,
            ),
        )
    }
    FileDoctor._state.value = FileDoctor.State.Done(findings)
    val summary = CheckSummary.of(findings)
    val report = findings.filter { it.severity != Severity.OK }.joinToString {
        "[${it.area} ${it.severity} ${it.fix}] ${(it.files.map { f -> f.name } + it.mods).joinToString()}"
    }
    Log.i("urpfiles", "check: $summary $report")
}
