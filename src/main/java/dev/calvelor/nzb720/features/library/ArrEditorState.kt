/*
 * Holds an editor's optional target, item kind, draft and saving flag.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef

data class ArrEditorState(
    val target: ItemRef?,
    val kind: ItemKind,
    val draft: ArrEditDraft,
    val isSaving: Boolean = false,
) {
    /**
     * No target means adding a new item.
     */
    val isAdd: Boolean get() = target == null
}
