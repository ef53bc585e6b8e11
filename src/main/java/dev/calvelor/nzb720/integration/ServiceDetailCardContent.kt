/*
 * Renders a card for Prowlarr indexers. A button loads schemas and stats, a chip row picks a
 * schema, text fields edit the chosen schema's indexer ID, protocol and fields, an action group
 * acts on them, and up to eight stats lines follow. All editable state lives in MutableState
 * holders supplied by the caller, so this class only reads and assigns their values and Compose
 * recomposes the card when they change. The editor part depends on selectedProwlarrSchema, a plain
 * constructor value rather than state, so it appears only when the caller builds this class with a
 * non-null schema.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerSchema
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerStats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own: each property is a read-only reference, and every change goes through
 * a holder's value.
 */
internal class ServiceDetailCardContent(
    private val design: NzbThemeProfile,
    private val scope: CoroutineScope,
    private val prowlarrAdapter: ProwlarrAdapter,
    private val prowlarrSchemas: MutableState<List<ProwlarrIndexerSchema>>,
    private val prowlarrStats: MutableState<List<ProwlarrIndexerStats>>,
    private val selectedSchemaName: MutableState<String>,
    private val prowlarrProtocol: MutableState<String>,
    private val prowlarrFields: MutableState<Map<String, String>>,
    private val selectedProwlarrSchema: ProwlarrIndexerSchema?,
    private val operationMessage: MutableState<String>,
    private val prowlarrIndexerId: MutableState<String>,
) {
    // Prowlarr indexer card: schema loading, indexer editing and per-indexer stats
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(design.cardPadding),
            verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
        ) {
            NzbRegisterHeading(
                index = 2,
                title = "Prowlarr indexers",
                value = "Server-advertised schemas only",
            )
            Text(
                "Schema fields are loaded from this server; nzb720 never guesses plugin fields.",
            )
            NzbOutlinedButton(
                onClick = {
                    scope.launch {
                        // Runs inside the caller's scope, so the load outlives a recomposition and
                        // is cancelled only with that scope. All the holders are passed in, so the
                        // load can update schemas, stats, selection and the message for everyone
                        // observing them.
                        loadProwlarrData(
                            prowlarrAdapter = prowlarrAdapter,
                            prowlarrSchemas = prowlarrSchemas,
                            prowlarrStats = prowlarrStats,
                            selectedSchemaName = selectedSchemaName,
                            prowlarrProtocol = prowlarrProtocol,
                            prowlarrFields = prowlarrFields,
                            operationMessage = operationMessage,
                        )
                    }
                },
            ) {
                Text("Load schemas and stats")
            }
            // Leaves out the schema row while no schemas are loaded, so the card shows only the
            // button at first.
            if (prowlarrSchemas.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Keying by name keeps each chip's identity when the list is replaced. Two
                    // schemas with the same name would break LazyRow, which needs unique keys.
                    items(prowlarrSchemas.value, key = { it.name }) { schema ->
                        SchemaItemContent(schema, selectedSchemaName, prowlarrProtocol, prowlarrFields)
                    }
                }
            }
            // The ID, protocol, field inputs and actions appear only for a selected schema. A
            // blank ID is labelled as meaning create.
            selectedProwlarrSchema?.let { selectedSchema ->
                NzbOutlinedTextField(
                    value = prowlarrIndexerId.value,
                    onValueChange = { prowlarrIndexerId.value = it },
                    label = { Text("Indexer ID (leave blank to create)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Lower-cases every edit, so typing "Usenet" stores "usenet".
                NzbOutlinedTextField(
                    value = prowlarrProtocol.value,
                    onValueChange = { prowlarrProtocol.value = it.lowercase() },
                    label = { Text("Protocol") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Gives one input per field name the schema advertises. A field with no entry in
                // the map shows as empty. Each edit assigns a new map built with plus, because
                // changing a map inside the holder would not signal Compose.
                selectedSchema.fields.forEach { field ->
                    NzbOutlinedTextField(
                        value = prowlarrFields.value[field] ?: "",
                        onValueChange = { newValue ->
                            prowlarrFields.value = prowlarrFields.value + (field to newValue)
                        },
                        label = { FieldLabel(field) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
                NzbActionGroup {
                    // Passes the ID holder itself rather than its current text, so the actions
                    // read whatever ID is set when they run.
                    ActionGroupContent(
                        scope = scope,
                        selectedSchema = selectedSchema,
                        prowlarrProtocol = prowlarrProtocol,
                        prowlarrFields = prowlarrFields,
                        prowlarrIndexerIdState = prowlarrIndexerId,
                        prowlarrAdapter = prowlarrAdapter,
                        operationMessage = operationMessage,
                    )
                }
            }
            // Lists at most the first eight stats entries. A missing count shows as 0, so an entry
            // with null grabs reads "0 grabs".
            prowlarrStats.value.take(8).forEach { indexerStats ->
                Text(
                    "Indexer ${indexerStats.indexerId}: ${indexerStats.numberOfQueries ?: 0} queries · ${indexerStats.numberOfGrabs ?: 0} grabs · ${indexerStats.numberOfFailures ?: 0} failures",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

}
