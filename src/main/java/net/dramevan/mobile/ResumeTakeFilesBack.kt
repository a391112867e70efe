package net.dramevan.mobile

import android.app.Application
import net.dramevan.mobile.helper.Helper32

/**
 * Calls Helper32.takeFilesBack with the view model's Application.
 */
suspend fun LauncherViewModel.resumeTakeFilesBack() { Helper32.takeFilesBack(getApplication<Application>()) }
