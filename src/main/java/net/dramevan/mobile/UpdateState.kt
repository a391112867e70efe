package net.dramevan.mobile

import java.io.File
import net.dramevan.mobile.update.Release

/** States of an app update: offered, downloading, ready to install or failed. */
sealed interface UpdateState {
	/**
	 * No update is offered.
	 */
	data object None : UpdateState

	data class Available(
		val release: Release,
	) : UpdateState

	/**
	 * Progress belongs to the same release that was offered.
	 */
	data class Downloading(
		val release: Release,
		val progress: Float,
	) : UpdateState

	/**
	 * Holds the downloaded package file to install.
	 */
	data class Ready(
		val release: Release,
		val apk: File,
	) : UpdateState

	data class Failed(
		val release: Release,
		val message: String,
	) : UpdateState
}
