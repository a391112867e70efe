/*
 * clearDepNote is a private alias that only calls the model's clearNote.
 */
package net.dramevan.mobile.ui.screens

private fun ModsModel.clearDepNote() = clearNote()
