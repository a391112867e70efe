/*
 * Gives Context one preferences DataStore named urp_launcher, created by the delegate once per
 * process.
 */
package net.dramevan.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.urpDataStore: DataStore<Preferences> by preferencesDataStore(name = "urp_launcher")
