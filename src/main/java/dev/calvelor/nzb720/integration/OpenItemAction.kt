/*
 * Callable object that, when invoked with no arguments, hands the stored snapshot's ref to the
 * open-item callback.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.ItemRef

internal class OpenItemAction(
    private val onOpenItem: (ItemRef) -> Unit,
    private val snapshot: EntitySnapshot,
) : () -> Unit {
    override fun invoke() {
        onOpenItem(snapshot.ref)
    }
}
