/*
 * Keeps Preferences in memory behind the DataStore interface, so preference reads and writes work
 * without a file. Writes replace the whole value in a MutableStateFlow through updateData, and
 * each collection of data reads whatever value is current then.
 */
package com.evbetia.player.app.onboarding.repo.mock

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow

class MockDataStore : DataStore<Preferences> {
    private val mockPreferences = MutableStateFlow(emptyPreferences())

    //region Flow
    override val data: Flow<Preferences>
        get() = flow {
            // Each collection emits the current stored Preferences and completes.
            emit(mockPreferences.value)
        }
    //endregion

    //region Methods
    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences {
        // Retries until no other writer changed the value between the read and the store, so the
        // transform may run more than once.
        while (true) {
            val prevValue = mockPreferences.value
            val nextValue = transform(prevValue)
            if (mockPreferences.compareAndSet(prevValue, nextValue)) {
                return mockPreferences.value
            }
        }
    }
    //endregion
}
