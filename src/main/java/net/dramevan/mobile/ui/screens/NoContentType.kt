package net.dramevan.mobile.ui.screens
