/*
 * Shared pieces for the server list and home views. The plain functions read one server's entry
 * from the live map, pick its lock state, and format the details and played-ago lines. The
 * composables draw square toggle chips plus sort and language bars built from them. The bars keep
 * no sort or filter state: each click hands a new value to the caller's onChange.
 */
package net.dramevan.mobile.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.dramevan.mobile.R
import net.dramevan.mobile.ServerLive
import net.dramevan.mobile.data.ListedServer
import net.dramevan.mobile.data.ServerBrowser
import net.dramevan.mobile.ui.theme.UrpColors

/** The live entry of one server, or null while nothing is known of it. */
fun liveOf(live: State<Map<String, ServerLive>>, key: String): ServerLive? = live.value[key]

/** Whether the server is locked: its latest query first, then its listing; unknown counts as open. */
fun passwordedNow(key: String, listed: ListedServer?, live: State<Map<String, ServerLive>>): Boolean =
    live.value[key]?.info?.passworded ?: listed?.passworded ?: false

/**
 * Gives callers the address text without touching the State object.
 */
fun addressText(state: MutableState<String>): String = state.value

/**
 * Writing the value recomposes everything that reads this state.
 */
fun setAddressText(state: MutableState<String>, text: String) {
    state.value = text
}

/** "version · mode · language", leaving out the parts that are blank or unknown. */
fun serverDetails(version: String?, mode: String?, lang: String?): String =
    listOfNotNull(version, mode, lang).filter { it.isNotBlank() }.joinToString(" · ")

/** When a server was last played, in its largest whole unit ("3 hours ago"). */
fun playedAgo(then: Long, now: Long = System.currentTimeMillis()): String {
    // When ago gives no result, this falls back to zero minutes; if it gives (HOURS, 3), the start
    // is set 3 hours before now and formatted at hour resolution, giving "3 hours ago".
    val (unit, n) = ServerBrowser.ago(then, now) ?: (ServerBrowser.AgoUnit.MINUTES to 0)
    val step = when (unit) {
        ServerBrowser.AgoUnit.MINUTES -> DateUtils.MINUTE_IN_MILLIS
        ServerBrowser.AgoUnit.HOURS -> DateUtils.HOUR_IN_MILLIS
        ServerBrowser.AgoUnit.DAYS -> DateUtils.DAY_IN_MILLIS
    }
    return DateUtils.getRelativeTimeSpanString(now - n * step, now, step).toString()
}

/**
 * A getter, so the icon is looked up again on every read.
 */
val RefreshIcon: ImageVector get() = Icons.Filled.Refresh

/** A square chip: filled blue when [selected], an outline otherwise, with an optional [trailing] icon. */
@Composable
fun ToggleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The selected chip gets a blue fill and the others a 1 dp outline; selectable adds the click
    // and the selected state for accessibility.
    Row(
        Modifier
            .heightIn(min = 36.dp)
            .then(
                if (selected) Modifier.background(UrpColors.blue)
                else Modifier.border(1.dp, UrpColors.outline, RectangleShape),
            )
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uppercased with the default locale and kept to one line, so a long label is cut rather
        // than wrapped.
        Text(
            label.uppercase(),
            color = if (selected) Color.White else UrpColors.textPrimary,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
        // When given, the trailing icon sits after the label inside the same clickable area.
        trailing?.invoke()
    }
}

/** One muted line where a list has nothing to show. */
@Composable
fun EmptyLine(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = UrpColors.textMuted,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
}

/** Sort keys as chips; the active one shows its direction. */
@Composable
fun SortBar(sort: ServerBrowser.Sort, descending: Boolean, onChange: (ServerBrowser.Sort) -> Unit) {
    // Scrolls sideways so all the chips fit on a narrow screen.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per Sort entry, in declaration order; the when has no else, so a new entry
        // needs a label here.
        ServerBrowser.Sort.entries.forEach { s ->
            val label = when (s) {
                ServerBrowser.Sort.PLAYERS -> R.string.game_menu_players
                ServerBrowser.Sort.PING -> R.string.gctl_ping
                ServerBrowser.Sort.NAME -> R.string.gctl_name_hint
                ServerBrowser.Sort.MODE -> R.string.srv_sort_mode
                ServerBrowser.Sort.LANGUAGE -> R.string.srv_sort_language
            }
            // Every chip, the active one included, calls onChange with its key; the direction flip
            // is the caller's to decide.
            ToggleChip(
                stringResource(label), s == sort, { onChange(s) },
                if (s == sort) ({ SortDirectionIcon(descending) }) else null,
            )
        }
    }
}

/** The language filter: one chip that opens the list of languages found in the listing. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FilterBar(filter: ServerBrowser.Filter, languages: List<String>, onChange: (ServerBrowser.Filter) -> Unit) {
    // Whether the language list is open survives rotation.
    val pickLanguage = rememberSaveable { mutableStateOf(false) }
    Column {
        // Shows the chosen language, or the any-language text when none is set; the chip counts as
        // selected only while a language is set.
        ToggleChip(
            filter.language ?: stringResource(R.string.srv_filter_any),
            filter.language != null,
            { pickLanguage.value = !pickLanguage.value },
            { FilterBarArrowIcon(filter, pickLanguage)() },
        )
        if (pickLanguage.value) {
            // The language chips wrap onto new lines instead of scrolling.
            FlowRow(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { FilterBarFlowRowContent(filter, onChange, pickLanguage, languages)(this) }
        }
    }
}
