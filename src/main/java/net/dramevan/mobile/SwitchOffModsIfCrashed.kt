package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.crash.CrashReports
import net.dramevan.mobile.game.Mods

// Пока процесс игры жив, моды не трогаем; иначе выключаем их, если игра упала при загрузке.
internal fun switchOffModsIfCrashed(app: Application): Boolean {
    // Checking the process first matters because && short-circuits: while the game runs, the
    // load-crash check is never called at all.
    val processAlive = CrashReports.isGameProcessAlive(app)
    return !processAlive && Mods.switchOffIfLoadCrashed(app)
}
