/*
 * Turns incoming view and share intents into either a link or a list of file URIs and keeps the
 * newest one in a state flow until take() clears it. offer() publishes only what read()
 * recognises, so a later offer replaces an item nobody has taken yet. read() picks URIs by intent
 * action and keeps only content and file schemes.
 */
package net.dramevan.mobile.mods

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Шина внешних объектов импорта: всё приходящее в интентах (Поделиться / открыть файл /
 * ссылка) складывается сюда до того, как его заберут через [take].
 */
object ModInbox {

    sealed interface Incoming {
        /** Ссылка, найденная в тексте интента. */
        data class Link(val url: String) : Incoming

        /** Файлы (content/file URI) из SEND/SEND_MULTIPLE/VIEW. */
        data class Files(val uris: List<Uri>) : Incoming
    }

    private val _incoming = MutableStateFlow<Incoming?>(null)
    val incoming: StateFlow<Incoming?> = _incoming.asStateFlow()

    /**
     * Hands the current item out and resets the flow to null, so the same item is not returned
     * twice.
     */
    fun take(): Incoming? = _incoming.value.also { _incoming.value = null }

    /** Разобрать интент и опубликовать то, что найдём. true — если объект распознан. */
    fun offer(intent: Intent?): Boolean {
        val found = read(intent) ?: return false
        _incoming.value = found
        return true
    }

    fun read(intent: Intent?): Incoming? {
        intent ?: return null
        val uris = when (intent.action) {
            Intent.ACTION_VIEW -> listOfNotNull(intent.data)
            Intent.ACTION_SEND -> listOfNotNull(intent.stream())
                .ifEmpty {
                    // Без вложения ищем ссылку в тексте.
                    val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                    val url = Regex("""https?://\S+""").find(text)?.value
                    if (url != null) {
                        // Returns straight from read(), so links skip the scheme filter below.
                        return Incoming.Link(url.trimEnd('.', ',', ')', '"'))
                    }
                    emptyList()
                }
            Intent.ACTION_SEND_MULTIPLE -> intent.streams()
            else -> return null
        }.filter { it.scheme == ContentResolver.SCHEME_CONTENT || it.scheme == ContentResolver.SCHEME_FILE }
        // An empty list after filtering gives null, and at most the first 20 URIs are kept.
        return uris.takeIf { it.isNotEmpty() }?.let { Incoming.Files(it.take(20)) }
    }

    /**
     * API 33 and later use the typed getter; older versions use the untyped one.
     */
    private fun Intent.stream(): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") getParcelableExtra(Intent.EXTRA_STREAM)

    private fun Intent.streams(): List<Uri> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
            .orEmpty()
}
