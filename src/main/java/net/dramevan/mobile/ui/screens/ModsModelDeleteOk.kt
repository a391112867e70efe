/*
 * Hands a mod and the model's ctx to Mods.delete, returning its Boolean.
 */
package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.game.Mods

private suspend fun ModsModel.deleteOk(mod: Mods.Mod): Boolean =
    Mods.delete(ctx, mod)
