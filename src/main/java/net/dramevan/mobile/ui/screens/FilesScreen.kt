/*
 * Shows the file checker and cleanup tool as a status card and a full-screen page, reading
 * everything from FileDoctor and sending it actions. FileDoctor.state drives the card's status
 * line, the Check tab's progress and findings, and whether Repair is enabled. FilesUi.open decides
 * which page the dialog shows, and FilesUi.show / FilesUi.close change it. Disk sizes come from
 * FileDoctor.usage on Dispatchers.IO. The Cleanup tab asks for confirmation before it calls
 * runCleanup, and it sizes the categories again whenever reloadKey changes.
 */
package net.dramevan.mobile.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.dramevan.mobile.R
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.files.Area
import net.dramevan.mobile.files.FileDoctor
import net.dramevan.mobile.files.Finding
import net.dramevan.mobile.files.Fix
import net.dramevan.mobile.files.Severity
import net.dramevan.mobile.files.humanBytes
import net.dramevan.mobile.servers.ServerLook
import net.dramevan.mobile.ui.components.GradientButton
import net.dramevan.mobile.ui.components.LinearProgressIndicator
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.StatusMark
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.components.UrpTitle
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * The file checker/repairer/cleanup tool, surfaced three ways. Long scans run in [FileDoctor];
 * the screens only observe its state and send actions:
 *  * [FilesCard]   — the status card with the entry buttons;
 *  * [FilesDialog] — the full-screen page with the Check / Cleanup tabs (shown while
 *                    [FilesUi.open] holds a page);
 *  * the Cleanup tab's confirmation dialog.
 *
 * Disk-usage figures are computed off the main thread.
 */

/** Status card: current status line, space used, and the check / cleanup buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilesCard() {
    // The context turns the Done summary into a headline string and is passed to FileDoctor.usage
    // and FilesUi.show.
    val context = LocalContext.current
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so a
    // hidden card does not keep reading FileDoctor.state.
    val state by FileDoctor.state.collectAsStateWithLifecycle()

    // How much the clearable categories occupy. Refreshed when the status changes; sizing runs
    // off the main thread.
    var used by remember { mutableStateOf<Long?>(null) }
    // The effect is keyed on state, so each state change cancels any sizing still running and
    // starts a new one. Until the first sizing finishes, used stays null and the size line is not
    // shown.
    LaunchedEffect(state) {
        used = withContext(Dispatchers.IO) {
            // Only clearable categories count here. For example, clearable 10 MB and 2 MB plus a
            // kept 5 MB give 12 MB.
            FileDoctor.usage(context).filter { it.clearable }.sumOf { it.bytes }
        }
    }

    UrpCard {
        SectionLabel(stringResource(R.string.files_title))
        // The when covers every State case. For Done, broken is tested before warnings, so broken
        // = 1 with warnings = 3 shows danger; only zero broken and zero warnings shows online.
        val (line, color) = when (val st = state) {
            FileDoctor.State.Idle -> stringResource(R.string.files_card_idle) to UrpColors.textSecondary
            is FileDoctor.State.Checking -> stringResource(R.string.files_checking, st.step) to UrpColors.textSecondary
            is FileDoctor.State.Repairing -> stringResource(R.string.files_repairing_card, st.step) to UrpColors.textSecondary
            is FileDoctor.State.Done -> st.summary.headline(context) to when {
                st.summary.broken > 0 -> UrpColors.danger
                st.summary.warnings > 0 -> UrpColors.warn
                else -> UrpColors.online
            }
        }
        Text(
            text = line,
            color = color,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )
        // How much space the clearable categories take right now.
        used?.let { u ->
            Text(
                text = stringResource(R.string.files_card_used, humanBytes(u)),
                color = UrpColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // The 12dp spacer separates the status lines from the buttons.
        Spacer(Modifier.height(12.dp))
        // FlowRow moves the second button onto a new line when both do not fit the card's width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only this entry passes recheck = true; the Cleanup button and the tabs leave it out.
            // Both buttons are disabled while FileDoctor.busy is true.
            GradientButton(
                text = stringResource(R.string.files_check),
                onClick = { FilesUi.show(context, FilesUi.Page.CHECK, recheck = true) },
                enabled = !FileDoctor.busy,
                modifier = Modifier.defaultMinSize(minHeight = 40.dp),
                height = 40.dp,
            )
            OutlinedButton(
                onClick = { FilesUi.show(context, FilesUi.Page.CLEANUP) },
                enabled = !FileDoctor.busy,
            ) { Text(stringResource(R.string.files_cleanup)) }
        }
    }
}

/**
 * Full-screen page with two tabs. Closing it doesn't cancel a running scan or repair; that
 * keeps going in [FileDoctor].
 */
@Composable
fun FilesDialog(onRedownloadSampData: () -> Unit) {
    // The page comes from FilesUi.open, so any caller of FilesUi.show or FilesUi.close opens,
    // switches or hides this dialog.
    val page by FilesUi.open.collectAsStateWithLifecycle()
    // A null page returns before Dialog, so nothing is composed while no page is open.
    val current = page ?: return

    // usePlatformDefaultWidth = false lets the page fill the screen. decorFitsSystemWindows =
    // false lets it draw under the system bars, which FilesPage pads for. Back and outside taps go
    // to FilesUi.close.
    Dialog(
        onDismissRequest = FilesUi::close,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The page is passed down so the tabs and content follow FilesUi.open, and the re-download
        // callback reaches the Repair button.
        FilesPage(current, onRedownloadSampData)
    }
}

@Composable
fun FilesPage(page: FilesUi.Page, onRedownloadSampData: () -> Unit) {
    val context = LocalContext.current
    // Because the dialog draws under the system bars, both bar insets are applied here; without
    // them the header would sit under the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UrpColors.background)
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the free width, which pushes Close to the end of the
            // row.
            UrpTitle(stringResource(R.string.files_title), modifier = Modifier.weight(1f))
            TextButton(onClick = FilesUi::close) { Text(stringResource(R.string.close)) }
        }

        Row(
            modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Switching tabs calls FilesUi.show without recheck, so going back to Check shows the
            // last state rather than asking for a new scan.
            Tab(stringResource(R.string.files_tab_check), page == FilesUi.Page.CHECK) {
                FilesUi.show(context, FilesUi.Page.CHECK)
            }
            Tab(stringResource(R.string.files_tab_cleanup), page == FilesUi.Page.CLEANUP) {
                FilesUi.show(context, FilesUi.Page.CLEANUP)
            }
        }
        // The 1dp line spans the content width under both tabs.
        Box(
            Modifier
                .padding(horizontal = 20.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(UrpColors.outline),
        )
        Spacer(Modifier.height(12.dp))

        // The when lists every Page, so a new page value must get a branch here.
        when (page) {
            FilesUi.Page.CHECK -> CheckPage(onRedownloadSampData)
            FilesUi.Page.CLEANUP -> CleanupPage()
        }
    }
}

/** Header tab: uppercase caption with a 4dp blue underline when active. */
@Composable
private fun Tab(text: String, active: Boolean, onClick: () -> Unit) {
    // IntrinsicSize.Max makes the column as wide as its caption, so the underline below fills
    // exactly the text width. selectable with Role.Tab reports the selected state to accessibility
    // services.
    Column(modifier = Modifier.width(IntrinsicSize.Max).selectable(active, onClick = onClick, role = Role.Tab)) {
        Text(
            text = text.uppercase(),
            style = MaterialTheme.typography.labelLarge.copy(letterSpacing = 2.4.sp),
            color = if (active) UrpColors.textPrimary else UrpColors.textMuted,
            modifier = Modifier.padding(vertical = 10.dp),
        )
        // The inactive tab still draws a transparent 4dp bar, so switching tabs does not change
        // the row height.
        Box(Modifier.fillMaxWidth().height(4.dp).background(if (active) UrpColors.blue else Color.Transparent))
    }
}

@Composable
private fun CheckPage(onRedownloadSampData: () -> Unit) {
    val context = LocalContext.current
    val state by FileDoctor.state.collectAsStateWithLifecycle()
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the scrolling area only the height left over, which keeps the Check and
        // Repair row pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (val st = state) {
                // Checking passes st.progress, and a null value shows an indeterminate bar.
                // Repairing always passes null.
                FileDoctor.State.Idle -> Text(stringResource(R.string.files_not_checked), color = UrpColors.textSecondary)
                is FileDoctor.State.Checking -> Progress(stringResource(R.string.files_checking, st.step), st.progress)
                is FileDoctor.State.Repairing -> Progress(stringResource(R.string.files_repairing_page, st.step), null)
                is FileDoctor.State.Done -> {
                    // Broken outranks warnings for the headline color, the same rule the card
                    // uses.
                    val summary = st.summary
                    Text(
                        text = summary.headline(context),
                        style = MaterialTheme.typography.titleMedium,
                        color = when {
                            summary.broken > 0 -> UrpColors.danger
                            summary.warnings > 0 -> UrpColors.warn
                            else -> UrpColors.online
                        },
                    )
                    // Extra notes of the result; blank ones are skipped.
                    st.notes.filter { it.isNotBlank() }.forEach { note ->
                        Text(note, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    // Findings are grouped by Area in the enum's declaration order. return@forEach
                    // skips only an area with no findings, so no empty card is drawn.
                    Area.entries.forEach { area ->
                        val rows = st.findings.filter { it.area == area }
                        if (rows.isEmpty()) return@forEach
                        UrpCard(padding = 14.dp) {
                            SectionLabel(stringResource(area.title))
                            // A divider goes only before rows after the first, so a card with one
                            // finding has none.
                            rows.forEachIndexed { i, finding ->
                                if (i > 0) HorizontalDivider(color = UrpColors.glassBorder)
                                FindingRow(finding)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        // done is null in every state but Done.
        val done = state as? FileDoctor.State.Done
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button calls FileDoctor.check directly and stays on this page; it is disabled
            // while FileDoctor.busy is true.
            OutlinedButton(
                onClick = { FileDoctor.check(context) },
                enabled = !FileDoctor.busy,
                shape = RectangleShape,
                border = BorderStroke(1.dp, UrpColors.sunset.copy(alpha = 0.6f)),
            ) { Text(stringResource(R.string.files_check)) }
            // The Box takes the row's remaining width and places the Repair button at its start.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Repair is enabled only in Done with fixable > 0. During Checking, or for Done
                // with fixable = 0, it stays disabled.
                GradientButton(
                    text = stringResource(R.string.files_repair),
                    onClick = { FileDoctor.repair(context, onRedownloadSampData) },
                    enabled = done != null && done.summary.fixable > 0,
                    height = 48.dp,
                )
            }
        }
    }
}

@Composable
private fun Progress(step: String, fraction: Float?) {
    // The step caption goes above the bar in both modes.
    Text(step, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    // Material's indicator expects a fraction from 0 to 1. It is passed as a lambda, so the value
    // is read when the bar draws.
    if (fraction == null) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = UrpColors.sunset, trackColor = UrpColors.surfaceHigher)
    } else {
        LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth(), color = UrpColors.sunset, trackColor = UrpColors.surfaceHigher)
    }
}

@Composable
private fun FindingRow(finding: Finding) {
    // The context is needed only for the store-page button below.
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Color and mark shape both come from severity through exhaustive whens, so adding a
        // Severity value requires a branch in each.
        val tone = when (finding.severity) {
            Severity.OK -> UrpColors.online
            Severity.WARN -> UrpColors.warn
            Severity.BROKEN -> UrpColors.danger
        }
        val statusQuality = when (finding.severity) {
            Severity.OK -> ServerLook.Quality.GOOD
            Severity.WARN -> ServerLook.Quality.OK
            Severity.BROKEN -> ServerLook.Quality.BAD
        }
        // The 6dp top padding moves the 10dp mark down toward the title's first line instead of
        // the top edge of the row.
        StatusMark(statusQuality, tone, 10.dp, modifier = Modifier.padding(top = 6.dp))
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(finding.title, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleSmall)
            // A blank detail adds no empty text line.
            if (finding.detail.isNotBlank()) {
                Text(finding.detail, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // This hint marks the findings that the Repair button handles.
            if (finding.fixable) {
                Text(
                    text = stringResource(R.string.files_repair_fixes_this),
                    color = UrpColors.sunset,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // Play Store fixes: offer picking the GTA SA file by hand or opening its store page.
            if (finding.fix == Fix.PLAY_STORE) {
                // The picker is remembered only inside this branch, so only PLAY_STORE rows create
                // one. The lambda it returns is used directly as the button's onClick.
                val pick = rememberGtaFilePicker()
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = pick,
                        modifier = Modifier.padding(top = 2.dp),
                    ) { Text(stringResource(R.string.gta_sa_pick)) }
                    TextButton(
                        onClick = { GtaSaDetector.openStorePage(context) },
                        modifier = Modifier.padding(top = 2.dp),
                    ) { Text(stringResource(R.string.gta_sa_store)) }
                }
                // The load status sits under the two buttons.
                GtaLoadStatus()
            }
        }
    }
}

@Composable
private fun CleanupPage() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // reloadKey is the key of the sizing effect, so changing its value sizes the categories again.
    val reloadKey = remember { mutableIntStateOf(0) }
    // A null list means the first sizing has not finished yet, and the page shows an indeterminate
    // progress bar.
    val categories = remember { mutableStateOf<List<FileDoctor.Category>?>(null) }
    // A non-null category opens the confirmation dialog for that category.
    val confirm = remember { mutableStateOf<FileDoctor.Category?>(null) }
    // This text shows under the totals once it is set.
    val message = remember { mutableStateOf<String?>(null) }

    // Sizing needs walking the filesystem — keep it off the main thread; recompute after every clear.
    LaunchedEffect(reloadKey.intValue) {
        // categories is not reset to null before a new sizing, so the old sizes stay on screen
        // until the new ones arrive.
        categories.value = withContext(Dispatchers.IO) { FileDoctor.usage(context) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val cats = categories.value
        if (cats == null) {
            Progress(stringResource(R.string.files_adding_up), null)
        } else {
            // Each category lands in exactly one list, so the two cards together show every
            // category once.
            val clearable = cats.filter { it.clearable }
            val rest = cats.filterNot { it.clearable }
            // The total counts every category, while reclaimable counts only clearable ones. For
            // example, 40 MB clearable plus 1.2 GB kept shows a total of about 1.24 GB with 40 MB
            // reclaimable.
            val total = cats.sumOf { it.bytes }
            val reclaimable = clearable.sumOf { it.bytes }

            Text(
                text = stringResource(R.string.files_cleanup_total, humanBytes(total), humanBytes(reclaimable)),
                color = UrpColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            message.value?.let { Text(it, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall) }

            UrpCard(padding = 14.dp) {
                clearable.forEachIndexed { i, cat ->
                    if (i > 0) HorizontalDivider(color = UrpColors.glassBorder)
                    // Clear only stores the category in confirm; nothing is removed until the
                    // dialog is confirmed.
                    CategoryRow(cat) { confirm.value = cat }
                }
            }

            UrpCard(padding = 14.dp) {
                // Kept categories show their size but get no button.
                SectionLabel(stringResource(R.string.files_kept))
                rest.forEachIndexed { i, cat ->
                    if (i > 0) HorizontalDivider(color = UrpColors.glassBorder)
                    // Passing null for onClear leaves out the Clear button.
                    CategoryRow(cat, null)
                }
            }

            // Note that the GTA files themselves are left alone.
            Text(
                text = stringResource(R.string.files_gta_untouched),
                color = UrpColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }
    }

    // The dialog sits outside the scrolling column so it is not scrolled. Confirming sets confirm
    // to null before the launch, so the dialog closes at once. The coroutine belongs to
    // rememberCoroutineScope, so it is cancelled if this page leaves composition, for example on a
    // tab switch or close.
    confirm.value?.let { cat ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            title = { Text(stringResource(R.string.files_clear_title, cat.title), color = UrpColors.textPrimary) },
            text = { Text("${humanBytes(cat.bytes)}. ${cat.detail}", color = UrpColors.textSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    confirm.value = null
                    // The clear runs off the main thread in this composable's scope; the note
                    // tells what was freed (or the error), and the sizes are read again after it.
                    scope.launch { runCleanup(context, cat, message, reloadKey) }
                }) { Text(stringResource(R.string.files_clear)) }
            },
            dismissButton = {
                TextButton(onClick = { confirm.value = null }) { Text(stringResource(R.string.cancel)) }
            },
            containerColor = UrpColors.surfaceHigh,
        )
    }
}

/** One cleanup row: title + size, description, and a "Clear" button when clearable. */
@Composable
internal fun CategoryRow(cat: FileDoctor.Category, onClear: (() -> Unit)?) {
    // The text column takes the free width, and the optional button keeps its own width at the
    // end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink so the size stays visible,
                // while a short title does not stretch.
                Text(cat.title, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f, fill = false))
                Spacer(Modifier.width(8.dp))
                Text(humanBytes(cat.bytes), color = UrpColors.sunset, style = MaterialTheme.typography.labelMedium)
            }
            // The detail shows under the title in every row, kept or clearable.
            Text(cat.detail, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Only rows given a callback show the button; CleanupPage passes null for kept categories.
        if (onClear != null) {
            Spacer(Modifier.width(10.dp))
            OutlinedButton(
                onClick = onClear,
                shape = RectangleShape,
                border = BorderStroke(1.dp, UrpColors.sunset.copy(alpha = 0.6f)),
            ) { Text(stringResource(R.string.files_clear)) }
        }
    }
}
