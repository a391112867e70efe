package net.dramevan.mobile.data

/** Orders played entries with the most recently played first. */
internal val playedByLastPlayedDescending: Comparator<ServerBrowser.Played> =
    compareByDescending { it.lastPlayed }
