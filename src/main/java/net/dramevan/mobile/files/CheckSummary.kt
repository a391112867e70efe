package net.dramevan.mobile.files

import android.content.Context
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/**
 * The counts of broken, warning and fixable findings from one check.
 */
data class CheckSummary(
    val broken: Int,
    val warnings: Int,
    val fixable: Int,
) {
    val allGood: Boolean get() = broken == 0 && warnings == 0

    /**
     * A localized one-line summary of the counts, mentioning fixes when broken findings can be
     * fixed.
     */
    fun headline(context: Context): String = when {
        allGood ->
            L10n.s(context, R.string.files_summary_all_good)
        broken > 0 && fixable > 0 -> when {
            fixable < broken + warnings ->
                L10n.p(context, R.plurals.files_summary_broken_fixes_some, broken, broken, fixable)
            broken + warnings == 1 ->
                L10n.s(context, R.string.files_summary_broken_fixes_it)
            else ->
                L10n.p(context, R.plurals.files_summary_broken_fixes_them, broken, broken)
        }
        broken > 0 ->
            L10n.p(context, R.plurals.files_summary_broken, broken, broken)
        fixable > 0 ->
            L10n.p(context, R.plurals.files_summary_tidy, warnings, warnings)
        else ->
            L10n.p(context, R.plurals.files_summary_notes, warnings, warnings)
    }

    /** The untranslated form, used in the log. */
    override fun toString(): String = "broken $broken, warnings $warnings, fixable $fixable"

    companion object {
        fun of(findings: List<Finding>): CheckSummary = CheckSummary(
            broken = findings.count { it.severity == Severity.BROKEN },
            warnings = findings.count { it.severity == Severity.WARN },
            fixable = findings.count { it.fixable },
        )
    }
}
