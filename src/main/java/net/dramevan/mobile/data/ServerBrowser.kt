package net.dramevan.mobile.data

import net.dramevan.mobile.servers.ServerLook

/**
 * Pure logic behind the Browser tab — everything here is plain Kotlin with no
 * Android types.
 *
 *  - Search matches the server ADDRESS too, not only name/gamemode/language.
 *  - History stores the full [ServerAddress], so an entry can be reconnected to
 *    without the server being in the current listing.
 */
object ServerBrowser {

  enum class Tab { INTERNET, HOSTED, FAVOURITES, HISTORY }

  /** Sort keys for the server list. */
  enum class Sort { PLAYERS, PING, NAME, MODE, LANGUAGE }

  /**
   * A bundle of independent toggles. Kept separate from the tab so
   * "favourites, not full" is expressible at all — an enum tab can only ever
   * pick one.
   */
  data class Filter(
    val notFull: Boolean = false,
    val notEmpty: Boolean = false,
    val noPassword: Boolean = false,
    /** Only servers with [ListedServer.openMp] set. */
    val openMpOnly: Boolean = false,
    /** null = any language */
    val language: String? = null,
  ) {
    val active: Boolean get() = notFull || notEmpty || noPassword || openMpOnly || language != null
  }

  /** Case-insensitive, so "en"/"EN"/"En" count as one language. */
  fun languageKey(language: String): String = language.trim().lowercase()

  /**
   * Languages present in [list], most-common first, capped at [max] so the chip
   * row stays one line.
   */
  fun languages(list: List<ListedServer>, max: Int = 12): List<String> {
    val counts = LinkedHashMap<String, Pair<String, Int>>() // key -> (display, count)
    for (server in list) {
      val key = languageKey(server.language)
      if (key.isEmpty() || key == "-") continue
      val prior = counts[key]
      // The first spelling seen is kept for display, so "EN" then "en" shows as "EN" with count 2.
      counts[key] = (prior?.first ?: server.language.trim()) to ((prior?.second ?: 0) + 1)
    }
    // sortedByDescending is stable, so equal counts keep first-seen order from the LinkedHashMap.
    return counts.values
      .sortedByDescending { it.second }
      .take(max)
      .map { it.first }
  }

  fun matches(server: ListedServer, query: String, filter: Filter): Boolean {
    // A maxPlayers of 0 or less is treated as no limit, so such a server is never counted as full.
    if (filter.notFull && server.maxPlayers > 0 && server.players >= server.maxPlayers) return false
    if (filter.notEmpty && server.players <= 0) return false
    if (filter.noPassword && server.passworded) return false
    if (filter.openMpOnly && !server.openMp) return false
    filter.language?.let { wanted ->
      if (languageKey(server.language) != languageKey(wanted)) return false
    }

    val needle = query.trim().lowercase()
    if (needle.isEmpty()) return true
    return server.address.name.lowercase().contains(needle) ||
      server.gamemode.lowercase().contains(needle) ||
      server.language.lowercase().contains(needle) ||
      server.address.key.contains(needle)
  }

  /**
   * [ping] supplies measured latency in ms (null = unknown/unreachable); it's only
   * consulted for [Sort.PING]. Servers with no measurement always sort last.
   */
  fun arrange(
    list: List<ListedServer>,
    tab: Tab,
    query: String,
    filter: Filter,
    sort: Sort,
    descending: Boolean,
    ping: (String) -> Long? = { null },
  ): List<ListedServer> {
    val visible = list
      .filter { tab != Tab.HOSTED || it.partner } // Hosted shows partner servers only
      .filter { matches(it, query, filter) }

    // Leading symbols are skipped, so names sort by their first letter or digit;
    // text with none at all sorts last.
    fun caselessOrder(text: (ListedServer) -> String): Comparator<ListedServer> {
      fun key(it: ListedServer): String {
        val lower = text(it).trim().lowercase()
        // "[RP] Unity" keys as "rp] unity"; only leading non-alphanumerics are dropped.
        lower.forEachIndexed { index, char ->
          if (char.isLetterOrDigit()) return lower.substring(index)
        }
        return ""
      }
      // Empty keys stay last in both directions, because only the second comparator is reversed.
      val caseless = compareBy<ListedServer> { key(it).isEmpty() } // empties last
      return if (descending) caseless.then(compareByDescending { key(it) })
      else caseless.then(compareBy { key(it) })
    }

    val primary: Comparator<ListedServer> = when (sort) {
      Sort.PLAYERS ->
        if (descending) compareByDescending<ListedServer> { it.players }.thenBy { it.maxPlayers }
        else compareBy<ListedServer> { it.players }.thenBy { it.maxPlayers }
      // Lowest first is the useful direction; null-ping sorts after every measured
      // server rather than to the top as 0 would.
      Sort.PING -> {
        val byPing = if (descending) compareByDescending<ListedServer> { ping(it.address.key) ?: 0L }
        else compareBy<ListedServer> { ping(it.address.key) ?: 0L }
        compareBy<ListedServer> { ping(it.address.key) == null }.then(byPing)
      }
      // By the cleaned-up title, falling back to the raw name, then the address.
      Sort.NAME -> caselessOrder {
        ServerLook.cleanName(it.address.name).ifBlank { it.address.name.ifBlank { it.address.key } }
      }
      Sort.MODE -> caselessOrder { it.gamemode }
      Sort.LANGUAGE -> caselessOrder { it.language }
    }
    // Ties on the chosen key fall back to most players first, whatever the direction.
    return visible.sortedWith(primary.then(compareByDescending { it.players }))
  }

  /**
   * Each sort's natural direction: most keys read best ascending (A first, nearest
   * first), but for player count the fullest server goes on top.
   */
  fun defaultDescending(sort: Sort): Boolean = sort == Sort.PLAYERS

  /** Newest first, one entry per address, capped. */
  fun played(history: List<Played>, server: ServerAddress, now: Long): List<Played> {
    val known = history.firstOrNull { it.address.key == server.key }
    // An address without a name keeps the one we already had rather than
    // overwriting it with blank.
    val named = if (server.name.isNotBlank()) server else server.copy(name = known?.address?.name.orEmpty())
    // The replayed address moves to the front and its older entry is dropped, so history never
    // holds two entries for one key.
    return (listOf(Played(named, now)) + history.filter { it.address.key != server.key })
      .take(HISTORY_MAX)
  }

  const val HISTORY_MAX = 30

  /** "addr|lastPlayedMillis|name". Name last so a '|' in one never breaks the split. */
  fun encodePlayed(played: Played): String =
    "${played.address.key}|${played.lastPlayed}|${played.address.name.replace('\n', ' ')}"

  fun decodePlayed(value: String): Played? {
    val parts = value.split('|', limit = 3)
    if (parts.size < 2) return null
    val lastPlayed = parts[1].toLongOrNull() ?: return null
    // A missing third field gives an empty name, so entries written without one still decode;
    // ServerAddress.parse may reject the key and drop the entry.
    val address = ServerAddress.parse(parts[0], parts.getOrElse(2) { "" }) ?: return null
    return Played(address, lastPlayed)
  }

  /** Elapsed time in its largest whole unit — null under a minute. */
  fun ago(then: Long, now: Long): Pair<AgoUnit, Int>? {
    // A clock earlier than then counts as zero elapsed, giving null rather than a negative value.
    val seconds = ((now - then).coerceAtLeast(0) / 1000)
    if (seconds < 60) return null
    return when {
      // Whole units round down, e.g. 7,199 s is 1 hour and 86,399 s is 23 hours.
      seconds < 3_600 -> AgoUnit.MINUTES to (seconds / 60).toInt()
      seconds < 86_400 -> AgoUnit.HOURS to (seconds / 3_600).toInt()
      else -> AgoUnit.DAYS to (seconds / 86_400).toInt()
    }
  }

  enum class AgoUnit { MINUTES, HOURS, DAYS }

  /**
   * The name to use on [server]: a non-blank per-server override if one is set,
   * else the global one. Overrides are keyed by the server's address key.
   */
  fun nicknameFor(
    server: ServerAddress,
    global: String,
    perServer: Map<String, String>,
  ): String = perServer[server.key]?.takeIf { it.isNotBlank() } ?: global

  data class Played(val address: ServerAddress, val lastPlayed: Long)
}
