package net.dramevan.mobile.files

import android.content.Context
import java.io.File
import java.util.Locale
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/** Temp/interrupted-download markers. */
fun isLeftover(name: String): Boolean =
    name.endsWith(".part") || name.endsWith(".tmp")

/** Recursive read of [dir], collecting leftover temp files. Bounded by [maxDepth]. */
fun leftoversIn(dir: File, maxDepth: Int = 6): List<File> {
    val out = mutableListOf<File>()
    // listFiles returns null for unreadable or non-directory paths; those are treated as empty
    // rather than failing the walk.
    fun walk(d: File, depth: Int) {
        d.listFiles()?.forEach { f ->
            if (f.isDirectory) {
                // Depth counts directories below dir, so with the default 6 files up to seven
                // levels down are checked and deeper ones are skipped silently.
                if (depth < maxDepth) walk(f, depth + 1)
            } else if (isLeftover(f.name)) {
                out.add(f)
            }
        }
    }
    walk(dir, 0)
    return out
}

fun sizeOf(f: File): Long =
    if (!f.exists()) 0 else if (f.isFile) f.length()
    else f.listFiles()?.sumOf { sizeOf(it) } ?: 0

fun humanBytes(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    // Adds half a KB before dividing so the result rounds to nearest, e.g. 1536 bytes gives 2 KB
    // rather than 1.
    bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
    // Locale.ROOT keeps the decimal point a dot whatever the device language.
    bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0)
    else -> String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
}

/**
 * The single "are these launch-blocking?" rule. Returns the message to show before launching,
 * or null to proceed. BROKEN blocks the FIRST time; once dismissed it lets them through.
 */
fun playGate(context: Context, problems: List<Finding>, warnedAlready: Boolean): String? {
    val first = problems.firstOrNull { it.severity == Severity.BROKEN } ?: return null
    // Only the BROKEN findings matter here; once the user has seen the warning, every later call
    // proceeds even if problems remain.
    if (warnedAlready) return null // shown once; now let them play
    // Counts the other BROKEN findings besides the first, e.g. three broken gives "and 2 more".
    val more = problems.count { it.severity == Severity.BROKEN } - 1
    val area = L10n.s(context, first.area.title)
    val lead = first.title.replaceFirstChar { it.lowercase() }
    return if (more > 0) {
        L10n.p(context, R.plurals.files_gate_more, more, area, lead, more)
    } else {
        L10n.s(context, R.string.files_gate, area, lead)
    }
}
