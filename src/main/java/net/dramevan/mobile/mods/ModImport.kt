package net.dramevan.mobile.mods

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import net.dramevan.mobile.L10n
import net.dramevan.mobile.R
import net.dramevan.mobile.game.ElfInfo
import net.dramevan.mobile.game.Mods
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Turns what a player hands over — one file, or a ZIP full of files — into
 * loose files in the mod folders.
 *
 * Bytes are trusted before names: magic numbers decide what a file is, and
 * folder anchors inside an archive decide where its entries go. A misplaced
 * file fails silently, so placement is strict, not clever.
 */
object ModImport {

  private const val TAG = "urpmods"

  /** Limits for untrusted input: entries in a zip, bytes per file, bytes
   * written out of one zip. */
  const val MAX_ZIP_ENTRIES = 5_000
  const val MAX_FILE_BYTES = 200L shl 20
  const val MAX_ZIP_BYTES = 512L shl 20

  /** What a file was sniffed to be, by its first bytes. */
  enum class Sniff {
    ZIP,         // 50 4B 03 04
    ELF,         // native library
    SEVEN_Z,     // 37 7A BC AF 27 1C — 7-Zip, no built-in reader
    RAR,         // 52 61 72 21 ('Rar!')
    HTML,        // a web page saved under the mod's name
    LUA_BYTECODE,// 1B 4C — precompiled Lua
    OTHER
  }

  fun sniff(head: ByteArray): Sniff = when {
    head.startsWith(0x50, 0x4B, 0x03, 0x04) -> Sniff.ZIP
    ElfInfo.isElf(head) -> Sniff.ELF
    head.startsWith(0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C) -> Sniff.SEVEN_Z
    head.startsWith(0x52, 0x61, 0x72, 0x21) -> Sniff.RAR
    head.startsWith(0x1B, 0x4C) -> Sniff.LUA_BYTECODE
    looksLikeHtml(head) -> Sniff.HTML
    else -> Sniff.OTHER
  }

  private fun ByteArray.startsWith(vararg bytes: Int): Boolean =
    bytes.indices.all { i -> this.getOrNull(i)?.toInt()?.and(0xFF) == bytes[i] }

  /** HTML test on the first bytes read as text. */
  fun looksLikeHtml(head: ByteArray): Boolean {
    val text = String(head, 0, head.size.coerceAtMost(512), Charsets.ISO_8859_1)
      .trimStart(*charArrayOf()).lowercase()
    return text.startsWith("<!doctype html")
        || text.startsWith("<html")
        || text.startsWith("<head")
        || text.startsWith("<!--") && text.contains("<html")
  }

  enum class Place { NATIVE, MONET, CLEO }

  /** Where a file goes: a place and a path under it. */
  data class Dest(val place: Place, val path: String)

  /** One added file — [kind] is null for support files nobody loads directly. */
  data class Placed(val name: String, val kind: Mods.Kind?, val file: File)

  /** What an import did: the files placed, and a reason for each one skipped. */
  data class Result(val placed: List<Placed>, val skipped: List<String>) {

    /** Both results together. */
    operator fun plus(o: Result) = Result(placed + o.placed, skipped + o.skipped)

    /** One line for the player: what was added, by name, and what was skipped. */
    fun summary(context: Context): String {
      if (placed.isEmpty()) return if (skipped.isEmpty()) {
        L10n.s(context, R.string.modsrc_nothing_added)
      } else {
        L10n.s(context, R.string.modsrc_nothing_added_why, skipped.first())
      }
      val loadable = placed.filter { it.kind != null }
      val support = placed.size - loadable.size
      // Names come from archives the player didn't write — each one is
      // bidi-isolated before it joins the list.
      var names: String? = null
      fun summaryAdd(element: String) {
        names = names?.let { L10n.s(context, R.string.modsrc_list, it, element) } ?: element
      }
      loadable.take(4).forEach {
        summaryAdd(L10n.bidi(context, it.name))
      }
      names = if (loadable.size > 4)
        L10n.p(context, R.plurals.modsrc_and_more, loadable.size - 4, names, loadable.size - 4)
      else names
      if (support > 0) summaryAdd(L10n.p(context, R.plurals.modsrc_support_files, support, support))
      var text = L10n.s(context, R.string.modsrc_added, names ?: "")
      if (skipped.isNotEmpty()) {
        text = L10n.p(context, R.plurals.modsrc_added_skipped, skipped.size, text, skipped.size)
      }
      return text
    }

    companion object {
      val EMPTY = Result(emptyList(), emptyList())
    }
  }

  /** Where a single file goes, by its name alone; null when it has no place. */
  fun destFor(name: String): Dest? {
    val base = baseName(name)
    if (base.isEmpty() || base.startsWith(".")) return null // hidden / dotfile
    return when (val ext = ext(base)) {
      "" -> Dest(Place.NATIVE, base)
      in SCRIPT_EXT -> Dest(Place.MONET, base)
      in CLEO_EXT -> Dest(Place.CLEO, base)
      else -> null
    }
  }

  /** The reason shown for a file that has no place. */
  fun refused(context: Context, name: String): String {
    val ext = ext(name)
    val reason = when {
      ext in PC_EXT -> R.string.modsrc_pc_mod
      ext in MODEL_EXT -> R.string.modsrc_model_file
      ext == "apk" || ext == "apks" || ext == "" -> R.string.modsrc_app_file
      else -> R.string.modsrc_not_a_mod
    }
    return L10n.s(context, reason, L10n.bidi(context, name))
  }

  fun baseName(name: String): String =
    name.substringAfterLast('/').substringAfterLast('\\')

  fun ext(name: String): String = name.substringAfterLast('.', "").lowercase()

  /** Path segments of a zip entry, or null for names that must not reach storage. */
  fun safeSegments(entry: String): List<String>? {
    if (entry.isEmpty() || entry.contains('\u0000')) return null
    val clean = entry.replace('\\', '/')
    if (clean.startsWith("/") || clean.endsWith("/")) return null        // absolute / a directory entry
    if (Regex("").containsMatchIn(clean)) return null
    val segments = clean.split(*charArrayOf()).filter { it.isNotEmpty() && it != "." }
    if (segments.isEmpty() || segments.any { it == ".." }) return null   // zip-slip
    // Finder metadata and OS droppings are skipped silently.
    val first = segments.first()
    val last = segments.last()
    if (first == "__MACOSX" || last.startsWith(".") || last == "Thumbs.db") return null
    return segments
  }

  /**
   * Where every file in a zip belongs, if anywhere. A MONET or CLEO mapping is
   * made where the archive names a `monetloader` or `cleo` folder, keeping
   * everything below it; otherwise the extension decides. A native library
   * inside an ABI folder is kept only for the ABI chosen for the archive.
   * Everything unrecognised is skipped — a zip is not a place to guess.
   */
  fun planZip(names: List<String>, abi: String?): Map<String, Dest> {
    val segmented = names.mapNotNull { n -> safeSegments(n)?.let { n to it } }

    // Leading folders shared by every entry are dropped for placement,
    // stopping at an anchor or a monet folder (names kept whole).
    var strip = 0
    while (true) {
      val head = segmented.map { it.second.getOrNull(strip) }.distinct().singleOrNull() ?: break
      if (segmented.any { it.second.size <= strip + 1 }) break
      if (head.lowercase() in ANCHORS || head.lowercase() in MONET_FOLDERS) break
      strip++
    }
    // Monet folders at the archive's root only count when it carries scripts.
    val flatLuaLoad = segmented.any { (_, segs) -> ext(segs.last()) in SCRIPT_EXT }

    // The ABI the archive's libraries are taken from: the given one when the
    // archive ships it, else the first of ABI_DIRS that it does.
    val archiveAbi = segmented.mapNotNull { (_, segs) ->
      segs.dropLast(1).firstOrNull { it.lowercase() in ABI_DIRS }?.lowercase()
    }.toSet().let { abis ->
      when {
        abis.isEmpty() -> null
        abi != null && abi in abis -> abi
        else -> ABI_DIRS.first { it in abis }
      }
    }

    val placed = mutableMapOf<String, Dest>()
    for ((name, full) in segmented) {
      val segs = full.drop(strip)
      val lower = segs.map { it.lowercase() }
      val ext = ext(segs.last())
      val anchor = lower.indexOf("monetloader")
      val cleo = lower.indexOf("cleo")

      val dest = when {
        anchor >= 0 && anchor < segs.size - 1 ->
          Dest(Place.MONET, segs.drop(anchor + 1).joinToString("/"))

        cleo >= 0 && cleo < segs.size - 1 && (ext in CLEO_EXT || segs.size - cleo > 2) ->
          Dest(Place.CLEO, segs.drop(cleo + 1).joinToString("/"))

        ext == "" -> {
          // A library in another ABI's folder is skipped.
          val libAbi = lower.dropLast(1).firstOrNull { it in ABI_DIRS }
          if (libAbi == null || libAbi == archiveAbi) Dest(Place.NATIVE, segs.last()) else null
        }
        ext in SCRIPT_EXT -> Dest(Place.MONET, segs.joinToString("/"))
        ext in CLEO_EXT -> Dest(Place.CLEO, segs.last())

        // Monet's own folders at the root, only in an archive with scripts.
        flatLuaLoad && segs.size > 1 && lower.first() in MONET_FOLDERS ->
          Dest(Place.MONET, segs.joinToString("/"))

        else -> null
      }
      if (dest != null) placed[name] = dest
    }
    return placed
  }

  /**
   * Installs one staged file under the name the player gave it; a zip is
   * unpacked per [planZip], other archives and web pages are refused.
   */
  fun install(context: Context, file: File, name: String, enabled: Boolean, abi: String?): Result {
    val magic = ByteArray(512)
    val got = file.inputStream().use { readFully(it, magic) }
    val head = magic.copyOf(got)
    when (sniff(head)) {
      // A zip is a zip whatever its name — the folder anchors in its
      // entry names decide.
      Sniff.ZIP -> return installZip(context, file, enabled, abi)
      Sniff.SEVEN_Z, Sniff.RAR -> {
        return Result(emptyList(), listOf(L10n.s(
          context, R.string.modsrc_archive_unsupported,
          L10n.bidi(context, name),
          if (sniff(head) == Sniff.RAR) "" else "")))
      }
      Sniff.HTML -> return Result(emptyList(), listOf(
        L10n.s(context, R.string.modsrc_web_page_file, L10n.bidi(context, name))))
      else -> Unit
    }
    // Magic bytes win over a name that disagrees with them.
    val named = when {
      sniff(head) == Sniff.ELF && ext(name) != "" -> baseName(name).ifEmpty { "mod" } + ""
      sniff(head) == Sniff.LUA_BYTECODE && ext(name) !in SCRIPT_EXT ->
        "${baseName(name).ifEmpty { "script" }}.luac"
      else -> baseName(name)
    }
    val dest = destFor(named) ?: return Result(emptyList(), listOf(refused(context, named)))
    // Only a real ELF may land as a native library.
    if (dest.place == Place.NATIVE && sniff(head) != Sniff.ELF) {
      return Result(emptyList(), listOf(L10n.s(
        context, R.string.modsrc_not_native, L10n.bidi(context, named))))
    }
    val placed = place(context, file, dest, enabled, topLevel = true)
    return if (placed != null) {
      Result(listOf(placed), emptyList())
    } else {
      Result(emptyList(), listOf(L10n.s(
        context, R.string.modsrc_not_copied, L10n.bidi(context, named))))
    }
  }

  /**
   * Unpacks a zip per [planZip] through a scratch folder. Every entry that is
   * not placed is reported as skipped, with a reason when the zip can't be read.
   */
  private fun installZip(context: Context, zip: File, enabled: Boolean, abi: String?): Result {
    val kept = mutableListOf<Placed>()
    val skipped = mutableListOf<String>()
    val scratch = File(context.cacheDir, "").apply { deleteRecursively(); mkdirs() }
    try {
      ZipFile(zip).use { archive ->
        val entries = archive.entries().asSequence()
          .filter { !it.isDirectory }.toList()
        if (entries.size > MAX_ZIP_ENTRIES) {
          return Result(
            emptyList(),
            listOf<String>(L10n.p(context, R.plurals.modsrc_zip_too_many, entries.size, entries.size))
          )
        }
        val plan = planZip(entries.map { it.name }, abi)
        // Bytes written so far, against the whole-zip cap.
        var bytesTotal = 0L
        for (entry in entries) {
          val dest = plan[entry.name]
          if (dest == null) {
            // Deliberate skips are common — only an unsafe name is logged.
            if (safeSegments(entry.name) == null && !entry.name.endsWith("/")) {
              Log.w(TAG, "zip: unsafe name skipped: ${entry.name}")
            }
            skipped += baseName(entry.name); continue
          }
          val stage = File(scratch, "${kept.size}_${skipped.size}")
          val written = archive.getInputStream(entry).use {
            copyCapped(it, stage, minOf(MAX_FILE_BYTES, MAX_ZIP_BYTES - bytesTotal))
          }
          if (written < 0) {
            skipped += L10n.s(context, R.string.modsrc_zip_too_big, "512")
            return@use
          }
          bytesTotal += written
          if (written == 0L) { skipped += baseName(entry.name); continue }
          val placed = place(context, stage, dest, enabled, topLevel = !dest.path.contains('/'))
          if (placed != null) kept += placed else skipped += baseName(entry.name)
        }
      }
    } catch (e: IOException) {
      Log.w(TAG, "zip: can't read", e)
      skipped += L10n.s(context, R.string.modsrc_zip_damaged)
    } finally {
      scratch.deleteRecursively()
    }
    return Result(kept, skipped)
  }

  /**
   * Copies [src] to where [dest] says, switched off by an ".off" suffix or
   * through [Mods.setEnabled] where its kind allows; null when it can't go there.
   */
  @Throws(FileNotFoundException::class)
  private fun place(context: Context, src: File, dest: Dest, enabled: Boolean, topLevel: Boolean): Placed? {
    val name = baseName(dest.path)
    var offSwitch = true
    val target: File
    val kind: Mods.Kind?
    val enabledKey: String?
    when (dest.place) {
      Place.NATIVE -> {
        val info = ElfInfo.read(src) ?: return null
        kind = Mods.kindOf(name, info, emptySet())
        if (kind == Mods.Kind.AML_MOD) {
          target = File(Mods.amlModsDir(context), name)
          enabledKey = null
        } else {
          target = File(Mods.modsDir(context), name)
          offSwitch = false
          enabledKey = name
        }
      }
      Place.MONET -> {
        target = inside(Mods.monetDir(context), dest.path) ?: return null
        if (topLevel && ext(name) in SCRIPT_EXT) {
          kind = Mods.Kind.LUA
        } else {
          offSwitch = false
          kind = null
        }
        enabledKey = null
      }
      Place.CLEO -> {
        target = inside(Mods.cleoDir(context), dest.path) ?: return null
        if (topLevel) {
          val ext = ext(name)
          kind = if (ext == "") Mods.Kind.CLEO_TEXT else Mods.Kind.CLEO_SCRIPT
          offSwitch = ext != ""
        } else {
          offSwitch = false
          kind = null
        }
        enabledKey = null
      }
    }
    val off = File(target.path + ".off")
    val out = if (offSwitch && !enabled) off else target
    if (offSwitch) {
      target.delete()
      off.delete()
    }
    val copied = FileInputStream(src).use { Mods.copyInto(it, out) }
    if (!copied) return null
    if (enabledKey != null) Mods.setEnabled(context, enabledKey, enabled)
    return Placed(name, kind, out)
  }

  /** [path] under [dir], or null when it would resolve outside of it. */
  @Throws(IOException::class)
  fun inside(dir: File, path: String): File? {
    val file = File(dir, path)
    val root = dir.canonicalFile
    return if (!file.canonicalFile.path.startsWith(root.path + File.separator)) null else file
  }

  /**
   * Copies [input] into [to], at most [max] bytes; -1, with the file deleted,
   * when the limit was passed.
   */
  @Throws(IOException::class)
  fun copyCapped(input: InputStream, to: File, max: Long): Long {
    val buf = ByteArray(64 shl 10)
    var total = 0L
    to.outputStream().use { out ->
      while (true) {
        val n = input.read(buf)
        if (n <= 0) break
        total += n
        if (total > max) { out.close(); to.delete(); return -1L }
        out.write(buf, 0, n)
      }
    }
    return total
  }

  /** Until the buffer is full or the stream is: one read may return less. */
  private fun readFully(input: InputStream, buf: ByteArray): Int {
    var got = 0
    while (got < buf.size) {
      val n = input.read(buf, got, buf.size - got)
      if (n <= 0) break
      got += n
    }
    return got
  }

  /**
   * Stages and installs everything, one file at a time, and hands back one
   * [Result] for the lot. A file that can't be read is reported, not dropped.
   */
  fun importUris(context: Context, uris: List<Uri>, enabled: Boolean, abi: String?): Result {
    var total = Result.EMPTY
    for (uri in uris) {
      val staged = runCatching { stage(context, uri) }.getOrElse { e ->
        val message = e.message ?: e.javaClass.simpleName
        val name = displayName(context, uri)
        total += Result(emptyList(), listOf(
          if (name != null) L10n.s(context, R.string.modsrc_not_read, L10n.bidi(context, name), message)
          else L10n.s(context, R.string.modsrc_a_file_not_read, message)))
        null
      } ?: continue
      try {
        total += install(context, staged.first, staged.second, enabled, abi)
      } finally {
        staged.first.delete()
      }
    }
    Log.i(TAG, "import: ${total.placed.size} placed, ${total.skipped.size} skipped")
    return total
  }

  /**
   * Copies the picked content into a temp file in the cache and hands back
   * that file with the name to install it under. Capped at [MAX_FILE_BYTES].
   */
  @Throws(IOException::class)
  fun stage(context: Context, uri: Uri): Pair<File, String> {
    val name = displayName(context, uri) ?: uri.lastPathSegment?.let { baseName(it) } ?: "mod"
    val dir = File(context.cacheDir, "mod-import").apply { mkdirs() }
    val stage = File.createTempFile("mod-in", ".bin", dir)
    context.contentResolver.openInputStream(uri).use { input ->
      if (input == null) throw IOException(L10n.s(context, R.string.modsrc_cant_open_it))
      if (copyCapped(input, stage, MAX_FILE_BYTES) < 0) {
        throw IOException(L10n.s(context, R.string.modsrc_bigger_than, "200"))
      }
    }
    return stage to name
  }

  /** What the provider calls the file — `getLastPathSegment()` of a content
   * URI is often just a row id. Null when there's no usable name. */
  fun displayName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { if (it.moveToFirst()) it.getString(0) else null }
  }.getOrNull()?.takeIf { it.isNotBlank() }

  // === What the folders recognise, by shape ===

  private val SCRIPT_EXT = setOf("", "luac")
  private val CLEO_EXT = setOf("", "", "", "")
  private val PC_EXT = setOf("", "", "")
  private val MODEL_EXT = setOf("", "", "", "", "")

  /** ABI folder names, in order of preference. */
  private val ABI_DIRS = listOf("", "", "", "", "")

  /** Monet's own folders, mapped from a zip's root. */
  private val MONET_FOLDERS = setOf("lib", "config", "resource", "resources")

  /** Folder names that anchor placement inside a zip. */
  private val ANCHORS = setOf("monetloader", "cleo")
}
