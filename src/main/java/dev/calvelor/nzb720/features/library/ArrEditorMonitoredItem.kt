/*
 * Shows a chip that toggles monitoring: its label and selected state both follow
 * editor.draft.monitored, and each click hands onDraftChanged a function that flips that flag.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.calvelor.nzb720.core.ui.NzbChip

internal class ArrEditorMonitoredItem(
    private val editor: ArrEditorState,
    private val onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val onToggle = remember(onDraftChanged) {
            {
                // The flag is read from the draft passed to the transform, not from editor.draft
                // at composition time.
                onDraftChanged { draft ->
                    draft.copy(monitored = !draft.monitored)
                }
            }
        }
        NzbChip(
            label = if (editor.draft.monitored) "Monitoring enabled"
            else "Monitoring disabled",
            selected = editor.draft.monitored,
            onClick = onToggle,
        )
    }
}
