/*
 * Renders an editable text field for the metadata profile ID. It reads the value from editor.draft
 * and reports each edit to onDraftChanged as a function that copies the draft with the new value.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.ui.NzbField

internal class ArrEditorMetadataProfileItem(
    private val editor: ArrEditorState,
    private val onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val metadataProfile = editor.draft.metadataProfile
        val onChange = remember(onDraftChanged) {
            { value: String ->
                onDraftChanged { draft ->
                    draft.copy(metadataProfile = value.filter { it.isDigit() })
                }
            }
        }
        NzbField(
            value = metadataProfile,
            onValueChange = onChange,
            label = "Metadata profile ID",
        )
    }
}
