package net.dramevan.mobile.mods

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import net.dramevan.mobile.game.Mods

/**
 * Пакует все моды (mods/, aml/, monetloader/, cleo/) в один zip и разворачивает
 * такой zip обратно по местам.
 *
 * Формат — обычный zip с относительными путями: «mods/…», «aml/имя.so»,
 * «monetloader/…», «cleo/…». Распаковщик узнаёт назначение по первому сегменту.
 *
 * Ключ кеша — SHA-1 от списка (имя + размер + mtime). Упаковка лежит в cacheDir:
 * для неизменившегося набора файлов zip не пересобирается.
 */
object ModHandover {

    private const val TAG = "urpmods"

    const val CALL_BUNDLE = "bundle"
    const val KEY_ID = "id"

    const val AUTHORITY = "net.dramevan.mobile.mods"

    private const val MODS = "mods/"
    private const val AML = "aml/"
    private const val MONET = "monetloader/"
    private const val CLEO = "cleo/"

    /** (путь-в-архиве, файл) для всей проводки. */
    private fun files(context: Context): List<Pair<String, File>> {
        val out = ArrayList<Pair<String, File>>()

        fun tree(prefix: String, dir: File, depth: Int) {
            // Files ending in ".part" are skipped so that a half-written download or copy is never
            // packed or counted in the fingerprint.
            dir.walkTopDown().maxDepth(depth).filter { it.isFile && !it.name.endsWith(".part") }
                .forEach { out += (prefix + it.relativeTo(dir).invariantSeparatorsPath) to it }
        }

        tree(MODS, Mods.modsDir(context), depth = 7)

        Mods.amlModsDir(context).listFiles()
            ?.filter { it.isFile && (it.name.endsWith(".so") || it.name.endsWith(".so.off")) }
            ?.forEach { out += (AML + it.name) to it }

        tree(MONET, Mods.monetDir(context), depth = 8)
        tree(CLEO, Mods.cleoDir(context), depth = 6)

        // Sorting by archive path fixes the order, so the fingerprint hash and the zip entry order
        // do not depend on the order in which the file system lists files.
        return out.sortedBy { it.first }
    }

    /** SHA-1 набора (путь+размер+mtime) — ключ кеша упаковки. */
    @Throws(NoSuchAlgorithmException::class)
    fun fingerprint(context: Context): String {
        val sha = MessageDigest.getInstance("SHA-1")
        for ((name, file) in files(context)) {
            // Only path, size and mtime go into the hash, not the content, so an edit that keeps
            // both size and mtime leaves the id and the cached zip unchanged.
            sha.update("$name ${file.length()} ${file.lastModified()}\n".toByteArray())
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Возвращает zip с упаковкой всех модов и его id(=fingerprint).
     * Повторный вызов с тем же набором отдаёт уже готовый файл из кеша.
     */
    @Synchronized
    fun pack(context: Context): Pair<File, String> {
        val id = fingerprint(context)
        val cacheDir = File(context.cacheDir, "handover").apply { mkdirs() }
        val cached = File(cacheDir, "mods-$id.zip")
        // A zip already present under this id is returned as is, and nothing is repacked.
        if (cached.isFile) return cached to id

        // Старые версии zip'а в кеше не нужны.
        cacheDir.listFiles()?.forEach { if (it.name.startsWith("mods-")) it.delete() }

        // The zip is built under a fixed temporary name and only renamed to "mods-<id>.zip" at the
        // end, so an interrupted pack never leaves a file that the isFile check above would
        // accept.
        val part = File(cacheDir, "mods.part")
        ZipOutputStream(part.outputStream().buffered()).use { zip ->
            zip.setLevel(Deflater.BEST_SPEED)
            for ((name, file) in files(context)) {
                zip.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The result of renameTo is not checked; if the rename fails, the returned file may not
        // exist.
        part.renameTo(cached)
        Log.i(TAG, "handover: packed ${cached.length() / 1024} KB ($id)")
        return cached to id
    }

    /**
     * Разворачивает zip из [input] обратно по местам.
     */
    @Throws(IOException::class)
    fun unpack(context: Context, input: InputStream) {
        // Архив сначала целиком сохраняется и проверяется, и только потом трогаются текущие моды.
        val tmp = File(context.cacheDir, "handover-in.part")
        try {
            tmp.outputStream().use { input.copyTo(it) }
            ZipFile(tmp).close()
        } catch (e: IOException) {
            tmp.delete()
            throw e
        }
        // The folders are created first so that listFiles below sees existing directories.
        Mods.makeFolders(context)
        // Полная очистка: новое содержимое не должно наслаиваться поверх старого.
        Mods.deleteTree(Mods.modsDir(context))
        Mods.amlModsDir(context).listFiles()
            ?.filter { it.name.endsWith(".so") || it.name.endsWith(".so.off") }
            ?.forEach { it.delete() }
        // In monetloader only top-level Lua scripts are deleted; subfolders such as config survive
        // the wipe.
        Mods.monetDir(context).listFiles()?.filter { it.isFile && scriptName(it.name) }?.forEach { it.delete() }
        Mods.cleoDir(context).listFiles()?.filter { it.isFile }?.forEach { it.delete() }

        var files = 0
        ZipInputStream(tmp.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                // Только известные корни; имена санитизированы как в ModImport (ZipSlip).
                val segs = ModImport.safeSegments(entry.name) ?: continue
                // The first path segment picks the destination root; entries under any other root
                // are dropped.
                val rootPrefix = "${segs.first()}/"
                val (root, rest) = when (rootPrefix) {
                    MODS -> Mods.modsDir(context) to segs.drop(1)
                    AML -> Mods.amlModsDir(context) to segs.drop(1)
                    MONET -> Mods.monetDir(context) to segs.drop(1)
                    CLEO -> Mods.cleoDir(context) to segs.drop(1)
                    else -> continue
                }
                // An entry that names only a root, with no path after it, has nowhere to go and is
                // skipped.
                if (rest.isEmpty()) continue
                val target = ModImport.inside(root, rest.joinToString("/")) ?: continue
                // A config file that already exists is kept, while a config file missing locally
                // is still written from the archive.
                if (root == Mods.monetDir(context) && rest.first() == "config" && target.exists()) {
                    // Существующий конфиг monetloader не затираем.
                    continue
                }
                if (Mods.copyInto(zip, target)) files++
            }
        }
        tmp.delete()
        // Пересоздаём раскладку папок.
        Mods.makeFolders(context)
        Log.i(TAG, "handover: $files files in place")
    }

    /** Lua-скрипт (.lua/.luac), в том числе выключенный суффиксом .off. */
    private fun scriptName(name: String): Boolean {
        // ".off" is removed before the check, so "a.lua.off" counts as a script, and lowercasing
        // with Locale.ROOT makes "A.LUA" match too.
        val lower = name.removeSuffix(".off").lowercase(Locale.ROOT)
        return lower.endsWith(".lua") || lower.endsWith(".luac")
    }
}
