/*
 * Describes a finished download by passing its file to describe.
 */
package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.mods.ModDownload

private suspend fun ModsModel.describeDownload(got: ModDownload.Downloaded): Pair<String, Boolean> =
    describe(got.file)
