package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.service.media.SeerrMedia
import dev.calvelor.nzb720.service.media.SeerrMediaType
import dev.calvelor.nzb720.service.media.SeerrRequestOptions
import dev.calvelor.nzb720.service.media.SeerrSeason

/**
 * Stateless editor; the caller owns every selection and must apply each callback's value to see a
 * change.
 */
@Composable
fun SeerrSelectionEditor(
    media: SeerrMedia,
    seasons: List<SeerrSeason>,
    selectedSeasons: Set<Int>,
    onSeasonChanged: (Int, Boolean) -> Unit,
    options: SeerrRequestOptions?,
    selectedServerId: Long?,
    onServerSelected: (Long?) -> Unit,
    selectedProfileId: Long?,
    onProfileSelected: (Long?) -> Unit,
    rootFolder: String,
    onRootFolderChanged: (String) -> Unit,
) {
    Text(media.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    if (media.mediaType == SeerrMediaType.TV) {
        Text("TV seasons", fontWeight = FontWeight.SemiBold)
        if (seasons.isEmpty()) {
            Text("No selectable seasons were returned.")
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Season numbers serve as LazyRow keys and must be unique within seasons, or the list
            // throws on duplicate keys.
            items(seasons, key = { it.seasonNumber }) { season ->
                FilterChip(
                    selected = season.seasonNumber in selectedSeasons,
                    onClick = {
                        onSeasonChanged(season.seasonNumber, season.seasonNumber !in selectedSeasons)
                    },
                    label = {
                        Text(
                            season.episodeCount?.let { "${season.label} • $it episodes" }
                                ?: season.label,
                        )
                    },
                )
            }
        }
    }
    Text("Arr server", fontWeight = FontWeight.SemiBold)
    // Null options yields an empty server row.
    ChoiceRow(
        options?.servers?.map { it.id to it.name }.orEmpty(),
        selectedServerId,
        onServerSelected,
    )
    // Profiles come only from the server whose id equals selectedServerId, so with no server
    // selected, or an id missing from options, the list is empty.
    val profiles = options?.servers?.firstOrNull { it.id == selectedServerId }?.profiles.orEmpty()
    Text("Quality profile", fontWeight = FontWeight.SemiBold)
    ProfileChoiceRow(profiles, selectedProfileId, onProfileSelected)
    NzbOutlinedTextField(
        value = rootFolder,
        onValueChange = onRootFolderChanged,
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Root folder") },
        singleLine = true,
    )
}
