/*
 * setModsLoad passes its on flag unchanged to the model's setLoadMods.
 */
package net.dramevan.mobile.ui.screens

private fun ModsModel.setModsLoad(on: Boolean) = setLoadMods(on)
