/*
 * Renders the editable foreign ID field with a label chosen by item kind. Each typed value is
 * cleaned first, then sent to onDraftChanged as a function that copies the draft with the new
 * foreignId.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.ui.NzbField

@Composable
internal fun LazyItemScope.ArrEditorForeignIdField(editor: ArrEditorState, onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,) {
    // Any kind other than these four gets the generic label.
    val label = when (editor.kind) {
        ItemKind.MOVIE -> "TMDB ID"
        ItemKind.SERIES -> "TVDB ID"
        ItemKind.ARTIST -> "MusicBrainz artist ID"
        ItemKind.AUTHOR -> "Readarr foreign author ID"
        else -> "Foreign library ID"
    }
    NzbField(
        value = editor.draft.foreignId,
        onValueChange = { value ->
            // Movie and series IDs are numeric; other IDs are only capped in length.
            val sanitized = when (editor.kind) {
                // Non-digits are dropped and the length is not capped, so typing 12a34 stores
                // 1234. For other kinds, a 300-character paste keeps its first 256 characters.
                ItemKind.MOVIE, ItemKind.SERIES -> value.filter(Char::isDigit)
                else -> value.take(256)
            }
            onDraftChanged { it.copy(foreignId = sanitized) }
        },
        label = label,
        supportingText = "Use the ID returned by this service's lookup provider."
    )
}
