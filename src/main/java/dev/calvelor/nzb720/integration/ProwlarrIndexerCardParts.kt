/*
 * Provides the pieces of the Prowlarr indexer management card: loading schemas and stats, choosing
 * a schema, and the create, update, test and delete buttons. The caller owns the holders and
 * shares them across these functions, so a load or a schema choice resets what the action buttons
 * will send. The indexer id text decides the mode: blank means create, and any other text names
 * the indexer to update, test or delete. Each action runs on the given scope under a fresh action
 * id and reports through the operation message.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.core.ui.NzbTextButton
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrFieldValue
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerDraft
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerField
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerSchema
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerStats
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the server's indexer schemas and stats; a failure of either leaves the lists as they were
 * and says so. A new load selects nothing.
 */
internal suspend fun loadProwlarrData(
    prowlarrAdapter: ProwlarrAdapter,
    prowlarrSchemas: MutableState<List<ProwlarrIndexerSchema>>,
    prowlarrStats: MutableState<List<ProwlarrIndexerStats>>,
    selectedSchemaName: MutableState<String>,
    prowlarrProtocol: MutableState<String>,
    prowlarrFields: MutableState<Map<String, String>>,
    operationMessage: MutableState<String>,
) {
    // The two requests run one after the other and each returns a Result, so a failed schema
    // request does not stop the stats request.
    val schemas = prowlarrAdapter.indexerSchemas()
    val stats = prowlarrAdapter.indexerStats()
    schemas.onSuccess { prowlarrSchemas.value = it }
    stats.onSuccess { prowlarrStats.value = it }
    // The selection is reset even when loading fails, so the form always starts empty after a
    // load.
    selectedSchemaName.value = ""
    prowlarrProtocol.value = ""
    prowlarrFields.value = emptyMap()
    // getOrThrow is reached only when both requests succeeded. Example: 12 schemas and 40 stats
    // give "Loaded 12 schemas and 40 indexer stats."; if either fails, the single failure text is
    // shown.
    operationMessage.value = if (schemas.isSuccess && stats.isSuccess) {
        "Loaded ${schemas.getOrThrow().size} schemas and ${stats.getOrThrow().size} indexer stats."
    } else {
        "Could not load Prowlarr schemas or stats."
    }
}

/** A schema's chip: choosing it takes its protocol and starts its fields empty. */
@Composable
internal fun SchemaItemContent(
    schema: ProwlarrIndexerSchema,
    selectedSchemaName: MutableState<String>,
    prowlarrProtocol: MutableState<String>,
    prowlarrFields: MutableState<Map<String, String>>,
) {
    // Selection goes by name, so two schemas with the same name show as selected together.
    // Choosing a schema replaces every typed value with an empty string for each field it lists,
    // and a null protocol becomes an empty string.
    NzbChip(
        label = schema.name,
        selected = selectedSchemaName.value == schema.name,
        onClick = {
            selectedSchemaName.value = schema.name
            prowlarrProtocol.value = schema.protocol.orEmpty()
            prowlarrFields.value = schema.fields.associateWith { "" }
        },
    )
}

@Composable
internal fun FieldLabel(field: String) {
    Text(field)
}

/**
 * Creates the indexer (blank id) or updates the one named, and tests or deletes a named one; a
 * delete waits for a confirmation. Field text that reads as a flag or a whole number is sent as
 * one; blank fields are left out.
 */
@Composable
internal fun ActionGroupContent(
    scope: CoroutineScope,
    selectedSchema: ProwlarrIndexerSchema,
    prowlarrProtocol: MutableState<String>,
    prowlarrFields: MutableState<Map<String, String>>,
    prowlarrIndexerIdState: MutableState<String>,
    prowlarrAdapter: ProwlarrAdapter,
    operationMessage: MutableState<String>,
) {
    // The save button's label switches between Create and Update depending on whether the id text
    // is blank.
    NzbOutlinedButton(
        onClick = {
            scope.launch {
                // Building the draft can throw. If it does, its message or the fallback text is
                // shown, and nothing is sent.
                val draft = runCatching {
                    // Conversion is tried in order: exactly "true" or "false" becomes a Flag, and
                    // then a whole number such as "42" becomes a Number. "True", "4.2" or "abc"
                    // stay Text, and blank values are dropped so an emptied field is not sent.
                    ProwlarrIndexerDraft(
                        implementation = selectedSchema.implementation,
                        configContract = selectedSchema.configContract,
                        protocol = prowlarrProtocol.value,
                        fields = prowlarrFields.value.filterValues { it.isNotBlank() }.map { (name, value) ->
                            ProwlarrIndexerField(
                                name,
                                value.toBooleanStrictOrNull()?.let { ProwlarrFieldValue.Flag(it) }
                                    ?: value.toLongOrNull()?.let { ProwlarrFieldValue.Number(it) }
                                    ?: ProwlarrFieldValue.Text(value),
                            )
                        },
                    )
                }.getOrElse {
                    operationMessage.value = it.message ?: "This indexer draft is invalid."
                    return@launch
                }
                // The id is trimmed, so an id of spaces alone creates a new indexer, which matches
                // the blank check used for the label.
                val id = prowlarrIndexerIdState.value.trim()
                val actionId = ActionId(UUID.randomUUID().toString())
                val result = if (id.isEmpty()) prowlarrAdapter.createIndexer(draft, actionId) else prowlarrAdapter.updateIndexer(id, draft, actionId)
                // Any result without a failure counts as saved.
                operationMessage.value = result.failure?.safeMessage ?: "Indexer saved."
            }
        },
    ) { Text(if (prowlarrIndexerIdState.value.isBlank()) "Create indexer" else "Update indexer") }
    // Test and delete stay disabled until an id is typed.
    NzbOutlinedButton(
        enabled = prowlarrIndexerIdState.value.isNotBlank(),
        onClick = {
            scope.launch {
                // Tests the indexer by its trimmed id. A result without a failure reads as a pass.
                val result = prowlarrAdapter.testIndexer(prowlarrIndexerIdState.value.trim(), ActionId(UUID.randomUUID().toString()))
                operationMessage.value = result.failure?.safeMessage ?: "Indexer test passed."
            }
        },
    ) { Text("Test indexer") }
    // Remembered here, so the confirmation survives recomposition while the dialog is open.
    val confirmingDelete = remember { mutableStateOf(false) }
    NzbOutlinedButton(
        enabled = prowlarrIndexerIdState.value.isNotBlank(),
        onClick = { confirmingDelete.value = true },
    ) { Text("Delete indexer") }
    if (confirmingDelete.value) {
        // The id is read when the dialog composes, so its title and the deletion name the same
        // indexer.
        val id = prowlarrIndexerIdState.value.trim()
        NzbDialog(
            onDismissRequest = { confirmingDelete.value = false },
            confirmButton = {
                NzbTextButton(
                    onClick = {
                        confirmingDelete.value = false
                        scope.launch {
                            // Deletion goes through the generic action path as a destructive
                            // DELETE on an INDEXER ref of this service.
                            val target = ItemRef(prowlarrAdapter.serviceId, ItemKind.INDEXER, RemoteId(id))
                            val result = prowlarrAdapter.execute(
                                ServiceAction(ActionType.DELETE, target, destructive = true),
                                ActionId(UUID.randomUUID().toString()),
                            )
                            // As with save and test, any result without a failure is reported as
                            // success.
                            operationMessage.value = result.failure?.safeMessage ?: "Indexer deleted."
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = { NzbTextButton(onClick = { confirmingDelete.value = false }) { Text("Keep") } },
            title = { Text("Delete indexer $id?") },
            text = { Text("Prowlarr removes this indexer and its settings.") },
        )
    }
}
