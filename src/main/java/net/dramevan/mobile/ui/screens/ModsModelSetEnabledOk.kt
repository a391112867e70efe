/*
 * Passes mod and on, with ctx, to Mods.setEnabled, returning its Boolean.
 */
package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.game.Mods

private suspend fun ModsModel.setEnabledOk(mod: Mods.Mod, on: Boolean): Boolean =
    Mods.setEnabled(ctx, mod, on)
