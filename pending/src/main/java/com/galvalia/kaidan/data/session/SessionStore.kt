package com.galvalia.kaidan.data.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Property delegate keeps one DataStore per process for the "session" file; a second instance on
 * it throws.
 */
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
