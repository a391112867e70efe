package net.dramevan.mobile

import android.content.Context
import android.content.res.Resources
import android.text.BidiFormatter
import android.view.View
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * The app's own texts, for Kotlin and Java alike. Always read through the application context:
 * a game activity's base context (game/GtaContext) answers with the game package's resources.
 */
object L10n {
    @JvmStatic
    fun res(context: Context): Resources = (context.applicationContext ?: context).resources

    @JvmStatic
    fun s(context: Context, @StringRes id: Int, vararg args: Any?): String =
        if (args.isEmpty()) res(context).getString(id) else res(context).getString(id, *args)

    @JvmStatic
    fun p(context: Context, @PluralsRes id: Int, count: Int, vararg args: Any?): String =
        res(context).getQuantityString(id, count, *args)

    // The language the app's strings are in.
    @JvmStatic
    fun current(context: Context): String = res(context).configuration.locales[0].toLanguageTag()

    // Isolates text from servers or users, so that its direction can't reorder the app's own text.
    @JvmStatic
    fun bidi(context: Context, text: String): String =
        BidiFormatter.getInstance(res(context).configuration.locales[0]).unicodeWrap(text)

    // Gives an in-game panel the layout direction of the app's language.
    @JvmStatic
    fun panel(view: View) {
        view.layoutDirection = res(view.context).configuration.layoutDirection
    }
}
