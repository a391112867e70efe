package net.dramevan.mobile.ui.screens

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.dramevan.mobile.files.FileDoctor

/**
 * Shared state between Settings' Files card and [FilesScreen]: which page the Files sheet is
 * open on, or null when it is closed. The card's CHECK button opens [Page.CHECK], its CLEANUP
 * button [Page.CLEANUP], the category browser.
 */
object FilesUi {
    /** The two pages of the Files sheet. */
    enum class Page { CHECK, CLEANUP }

    /**
     * Null means closed, and the sheet is read-only outside this object through show and close.
     */
    private val _open = MutableStateFlow<Page?>(null)
    val open: StateFlow<Page?> = _open.asStateFlow()

    /**
     * Open the sheet on [page]. For [Page.CHECK], start a check when none has run yet (Idle);
     * [recheck] starts one regardless.
     */
    fun show(context: Context, page: Page = Page.CHECK, recheck: Boolean = false) {
        // Opening CHECK without recheck reuses an earlier result, starting a check only from Idle.
        if (page == Page.CHECK &&
            (recheck || FileDoctor.state.value is FileDoctor.State.Idle)
        ) {
            // The check starts before the page is set, so the sheet never opens on CHECK with a
            // stale Idle state.
            FileDoctor.check(context)
        }
        _open.value = page
    }

    /** Close the sheet. */
    fun close() { _open.value = null }
}
