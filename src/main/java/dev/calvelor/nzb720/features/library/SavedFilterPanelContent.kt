/*
 * Composes the saved-filter editor: a name field, a save button gated on that name, and the list
 * of existing saved filters. The name is not held here. Edits go out through
 * onSavedFilterNameChanged, and the caller passes the updated value back in as savedFilterName.
 * Applying a filter forwards the whole saved filter, while deleting one forwards only its name.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbField
import dev.calvelor.nzb720.core.ui.NzbLibraryItemStrategy
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

/**
 * Saved filter name field, Save button, and the saved filters list. With
 * [largeText] the list is a vertical column of full-width rows; otherwise it
 * is a horizontal [LazyRow]. Each item composes via [SavedFilterActions].
 */
@Composable
internal fun SavedFilterPanelContent(
    savedFilterName: String,
    onSavedFilterNameChanged: (String) -> Unit,
    onSaveFilter: () -> Unit,
    savedFilters: List<ArrSavedFilter>,
    design: NzbThemeProfile,
    largeText: Boolean,
    onApplySavedFilter: (ArrSavedFilter) -> Unit,
    onDeleteSavedFilter: (String) -> Unit,
) {
    NzbField(
        label = "Saved filter name",
        value = savedFilterName,
        onValueChange = onSavedFilterNameChanged,
    )
    // The button is enabled only when the name has a non-whitespace character, so a name of only
    // spaces keeps it disabled and shows the disabled reason. onSaveFilter takes no argument, so
    // the caller supplies the name.
    NzbButton(
        text = "Save active filter",
        onClick = onSaveFilter,
        modifier = Modifier.fillMaxWidth(),
        enabled = savedFilterName.isNotBlank(),
        kind = NzbButtonKind.SECONDARY,
        disabledReason = "Enter a saved filter name first",
    )
    // With no saved filters, neither the heading nor the list is composed.
    if (savedFilters.isNotEmpty()) {
        // The heading wording follows the theme's library item strategy: SOFT_POSTER gets sentence
        // case, and every other strategy gets the uppercase label.
        val savedFiltersLabel =
            if (design.composition.libraryItem == NzbLibraryItemStrategy.SOFT_POSTER) "Your saved filters" else "SAVED FILTERS"
        Text(
            savedFiltersLabel,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (largeText) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // All filters compose at once here. Each click lambda captures its own saved item,
                // and delete passes only that item's name.
                savedFilters.forEach { saved ->
                    SavedFilterActions(
                        savedFilter = saved,
                        onClick = { onApplySavedFilter(saved) },
                        onDelete = { onDeleteSavedFilter(saved.name) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Items are keyed by name, so names must be unique within savedFilters, because
                // LazyRow throws on duplicate keys.
                items(savedFilters, key = { it.name }) { saved ->
                    SavedFilterActions(
                        savedFilter = saved,
                        onClick = { onApplySavedFilter(saved) },
                        onDelete = { onDeleteSavedFilter(saved.name) },
                    )
                }
            }
        }
    }
}
