package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbAlertDialog
import dev.calvelor.nzb720.core.ui.NzbCheckbox
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.service.discovery.ArrAddPreparation
import dev.calvelor.nzb720.service.discovery.ArrAddProduct
import dev.calvelor.nzb720.service.discovery.ArrAddRequest
import dev.calvelor.nzb720.service.discovery.TmdbMedia
import kotlinx.coroutines.launch

// Arr add dialog: shows an alert when the title is already in the library,
// or otherwise the form for choosing the Arr options and adding the title.
@Composable
private fun ArrDiscoveryAddDialog(
    media: TmdbMedia,
    targetServiceId: ServiceId?,
    preparation: ArrAddPreparation,
    graph: AppGraph,
    onAdded: (ItemRef) -> Unit,
    onDismiss: () -> Unit,
) {
    // When the title already exists, Open passes the existing target to onAdded, so the caller
    // handles it the same way as a fresh add.
    if (preparation is ArrAddPreparation.AlreadyInLibrary) {
        NzbAlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("Already in library") },
            text = {
                Text(
                    "${media.title} already exists in the selected Arr service.",
                )
            },
            confirmButton = {
                NzbTextButton({ onAdded(preparation.target) }) { Text("Open") }
            },
            dismissButton = {
                NzbTextButton(onDismiss) { Text("Close") }
            },
        )
        return
    }
    // Any preparation other than Ready or AlreadyInLibrary, or a missing target service, draws no
    // dialog at all.
    val form = (preparation as? ArrAddPreparation.Ready)?.form
        ?: return
    val serviceId = targetServiceId ?: return
    // Every choice below is keyed on form, so a new form clears the previous selections and any
    // error.
    val scope = rememberCoroutineScope()
    // Root folder and quality profile start unselected, which keeps Add disabled until the user
    // picks one of each.
    var rootPath by remember(form) { mutableStateOf<String?>(null) }
    var qualityProfileId by remember(form) { mutableStateOf<Long?>(null) }
    var languageProfileId by remember(form) { mutableStateOf<Long?>(null) }
    var minimumAvailability by remember(form) {
        // Falls back to "released" when the server gives no minimum availability.
        mutableStateOf(form.options.minimumAvailability ?: "released")
    }
    var selectedTagIds by remember(form) { mutableStateOf<Set<Long>>(emptySet()) }
    var monitored by remember(form) { mutableStateOf(true) }
    var searchOnAdd by remember(form) { mutableStateOf(false) }
    var busy by remember(form) { mutableStateOf(false) }
    var error by remember(form) { mutableStateOf<String?>(null) }
    // Tapping outside or pressing back does nothing while a request is in flight.
    NzbAlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Add ${media.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Choose values owned by the selected Arr server.")
                Text("Root folder", fontWeight = FontWeight.SemiBold)
                form.options.rootFolders.forEach { folder ->
                    ItemChoice(folder, rootPath == folder) { rootPath = folder }
                }
                Text("Quality profile", fontWeight = FontWeight.SemiBold)
                form.options.qualityProfiles.forEach { profile ->
                    ItemChoice(
                        profile.name,
                        qualityProfileId == profile.id,
                    ) { qualityProfileId = profile.id }
                }
                // A language profile is shown and required only when the server advertises
                // language profiles. Otherwise the request carries null.
                if (form.options.languageProfilesAdvertised) {
                    Text("Language profile", fontWeight = FontWeight.SemiBold)
                    form.options.languageProfiles.forEach { profile ->
                        ItemChoice(
                            profile.name,
                            languageProfileId == profile.id,
                        ) { languageProfileId = profile.id }
                    }
                }
                // Only Radarr forms show the minimum availability field, but its value is always
                // sent with the request.
                if (form.product == ArrAddProduct.RADARR) {
                    NzbOutlinedTextField(
                        value = minimumAvailability,
                        onValueChange = { minimumAvailability = it.take(80) },
                        label = { Text("Minimum availability") },
                    )
                }
                if (form.options.tags.isNotEmpty()) {
                    Text("Tags", fontWeight = FontWeight.SemiBold)
                    form.options.tags.forEach { tag ->
                        ItemChoice(
                            tag.name,
                            selectedTagIds.contains(tag.id),
                        ) {
                            // Tapping a tag toggles it. Because the selection is a set, a tag id
                            // can never be added twice.
                            selectedTagIds = if (selectedTagIds.contains(tag.id)) {
                                selectedTagIds - tag.id
                            } else {
                                selectedTagIds + tag.id
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NzbCheckbox(
                        checked = monitored,
                        onCheckedChange = { monitored = it },
                        label = "Monitor after adding",
                    )
                    Text(
                        if (form.product == ArrAddProduct.SONARR) {
                            "Monitor series and advertised seasons"
                        } else {
                            "Monitor movie"
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NzbCheckbox(
                        checked = searchOnAdd,
                        onCheckedChange = { searchOnAdd = it },
                        label = "Search after adding",
                    )
                    Text("Search on add")
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            NzbTextButton(
                enabled = !busy &&
                    rootPath != null &&
                    qualityProfileId != null &&
                    (languageProfileId != null || !form.options.languageProfilesAdvertised),
                onClick = {
                    scope.launch {
                        // Setting busy before the call disables Add and Cancel, so the request
                        // cannot be sent twice.
                        busy = true
                        error = null
                        // Any exception from the add is caught and shown in the dialog instead of
                        // escaping the coroutine.
                        runCatching {
                            graph.discoveryRepository.addToGenericArr(
                                serviceId,
                                ArrAddRequest(
                                    productRef = ItemRef(
                                        serviceId = serviceId,
                                        kind = if (form.product == ArrAddProduct.SONARR) {
                                            // Sonarr maps to a series reference. Every other
                                            // product is treated as a movie.
                                            ItemKind.TV_SERIES
                                        } else {
                                            ItemKind.MOVIE
                                        },
                                        remoteId = form.productItemId,
                                    ),
                                    title = form.lookup.title,
                                    qualityProfileId = qualityProfileId,
                                    languageProfileId = languageProfileId,
                                    rootFolderPath = rootPath,
                                    tagIds = selectedTagIds.toList(),
                                    monitored = monitored,
                                    searchOnAdd = searchOnAdd,
                                    minimumAvailability = minimumAvailability,
                                    lookup = form.lookup,
                                ),
                            )
                        }
                            .onSuccess(onAdded)
                            .onFailure {
                                // A failure with no message still shows a readable error. Only a
                                // failure clears busy, because on success the dialog stays locked
                                // while onAdded takes over.
                                error = it.message ?: "Could not add title."
                                busy = false
                            }
                    }
                },
            ) {
                // While busy, a small spinner replaces the Add label so the button keeps its size.
                if (busy) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Add")
                }
            }
        },
        dismissButton = {
            NzbTextButton(enabled = !busy, onClick = onDismiss) { Text("Cancel") }
        },
    )
}
