/*
 * Renders the quality profile field and passes raw edits into the draft. usesNumericProfiles only
 * changes the label, because any text is still accepted.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.ui.NzbField

@Composable
internal fun LazyItemScope.ArrEditorQualityProfileField(editor: ArrEditorState, onDraftChanged: ((ArrEditDraft) -> ArrEditDraft) -> Unit,usesNumericProfiles: Boolean) {
    NzbField(
        value = editor.draft.qualityProfile,
        onValueChange = { value -> onDraftChanged { it.copy(qualityProfile = value) } },
        label = if (usesNumericProfiles) "Quality profile ID" else "Quality profile",
    )
}
