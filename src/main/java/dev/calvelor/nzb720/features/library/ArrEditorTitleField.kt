/*
 * Renders the title field and passes each edit unchanged to onDraftChanged as a function that
 * copies the draft with the new title.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbField

@Composable
internal fun LazyItemScope.ArrEditorTitleField(editor: ArrEditorState, onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,) {
    NzbField(
        value = editor.draft.title,
        onValueChange = { value -> onDraftChanged { it.copy(title = value) } },
        label = "Title"
    )
}
