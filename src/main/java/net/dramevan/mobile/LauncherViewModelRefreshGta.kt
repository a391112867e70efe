package net.dramevan.mobile

import net.dramevan.mobile.data.GtaSaDetector
import net.dramevan.mobile.data.GtaStatus

/** [LauncherViewModel]'in GTA kurulum durumu sorgusu. */
internal suspend fun LauncherViewModel.refreshGtaStatus(): GtaStatus =
    GtaSaDetector.detect(getApplication())
