/*
 * Computes what the helper app needs by passing Helper32.need the installed GTA build (null unless
 * detection reports Installed), the helper's installed version, and the fixed value 100 as ours.
 */
package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.GtaStatus
import net.dramevan.mobile.helper.Helper32

/**
 * Yüklü GTA sürümüne ve yardımcı uygulamanın sürümüne göre [Helper32.Need]'i hesaplar.
 */
internal suspend fun helperNeed(app: Application): Helper32.Need {
    val installedBuild = (GtaSaDetector.detect(app) as? GtaStatus.Installed)?.build
    return Helper32.need(
        build = installedBuild,
        installed = Helper32.installedVersion(app),
        ours = 100L,
    )
}
