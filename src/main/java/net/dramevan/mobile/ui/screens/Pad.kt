package net.dramevan.mobile.ui.screens

import net.dramevan.mobile.game.PadButton

/** A controller's name and its button family. */
private data class Pad(val name: String, val family: PadButton.Family)
