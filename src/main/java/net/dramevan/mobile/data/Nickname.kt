package net.dramevan.mobile.data

import android.content.Context
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R

/**
 * Nickname validation: 3-24 characters from A-Z a-z 0-9 _ [ ] ( ) $ @ . =
 */
object Nickname {
    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 24

    private val ALLOWED = Regex("^[A-Za-z0-9_\\[\\]()\$@.=]+$")
    // Roleplay format: Name_Surname (first letter uppercase, surname can have lowercase)
    private val ROLEPLAY_FORMAT = Regex("^[A-Z][a-z]+_[A-Z][A-Za-z]+$")

    enum class Problem {
        EMPTY, TOO_SHORT, TOO_LONG, CHARACTERS
    }

    /** null = valid, otherwise the first problem found */
    fun validate(name: String): Problem? = when {
        // Checks run in this order, so only the first failure is reported: "ab" gives TOO_SHORT,
        // while "a b" gives TOO_SHORT before any character check.
        name.isEmpty() -> Problem.EMPTY
        name.length < MIN_LENGTH -> Problem.TOO_SHORT
        name.length > MAX_LENGTH -> Problem.TOO_LONG
        // Reached only for 3-24 characters; a single disallowed character, such as a space, fails
        // the whole name.
        !ALLOWED.matches(name) -> Problem.CHARACTERS
        else -> null
    }

    fun message(context: Context, problem: Problem): String = when (problem) {
        Problem.EMPTY -> L10n.s(context, R.string.home_nick_empty)
        // The limit is passed twice: once to pick the plural form, once as the format argument.
        Problem.TOO_SHORT -> L10n.p(context, R.plurals.home_nick_at_least, MIN_LENGTH, MIN_LENGTH)
        Problem.TOO_LONG -> L10n.p(context, R.plurals.home_nick_at_most, MAX_LENGTH, MAX_LENGTH)
        Problem.CHARACTERS -> L10n.s(context, R.string.home_nick_chars)
    }

    /**
     * Equivalent to no Problem; roleplay format is separate and not required here.
     */
    fun isValid(name: String): Boolean = validate(name) == null

    /** true when the name looks like Name_Surname. */
    fun isRoleplayFormat(name: String): Boolean = ROLEPLAY_FORMAT.matches(name)
}
