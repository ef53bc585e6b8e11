package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.MutableState

import dev.calvelor.nzb720.features.search.SearchViewModel

internal suspend fun SearchSeedEffect(
    requestedSeed: String,
    search: SearchViewModel,
    onSearchSeedConsumed: () -> Unit,
    localSearchSeed: MutableState<String>,
) {
    // A blank seed does nothing, so neither seed is cleared.
    if (requestedSeed.isNotBlank()) {
        search.onQueryChanged(requestedSeed)
        search.submit()
        // Clear the local seed if it supplied the query; otherwise tell the
        // parent its seed was consumed.
        if (localSearchSeed.value.isNotBlank()) localSearchSeed.value = ""
        else onSearchSeedConsumed()
    }
}
