/*
 * Renders a text field bound to editor.draft.rootFolder; each edit is stored as typed, with no
 * filtering, through a copy-the-draft function given to onDraftChanged.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.ui.NzbField

internal class ArrEditorRootFolderItem(
    private val editor: ArrEditorState,
    private val onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val rootFolder = editor.draft.rootFolder
        // Keyed on onDraftChanged, the lambda is reused across recompositions until the callback
        // changes.
        val onChange = remember(onDraftChanged) {
            { value: String ->
                onDraftChanged { draft -> draft.copy(rootFolder = value) }
            }
        }
        NzbField(
            value = rootFolder,
            onValueChange = onChange,
            label = "Root folder",
        )
    }
}
