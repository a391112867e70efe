/*
 * dismissToggleWarn only calls the model's dismiss, with nothing before or after.
 */
package net.dramevan.mobile.ui.screens

private fun ModsModel.dismissToggleWarn() = dismiss()
