/*
 * Declares a Context extension property giving a preferences DataStore named "leadpulse_session",
 * created lazily by the preferencesDataStore delegate.
 */
@file:JvmName("SessionStoreKt")

package ke.co.twinfusion.leadpulse.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "leadpulse_session")
