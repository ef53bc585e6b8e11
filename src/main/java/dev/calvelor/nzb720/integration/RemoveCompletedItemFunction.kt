/*
 * Wraps IntegratedRepositories.removeCompletedItem as a suspend (ItemRef) -> Unit object, so the
 * call can be passed around as a value.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemRef

private class RemoveCompletedItemFunction(
    private val receiver: IntegratedRepositories,
) : suspend (ItemRef) -> Unit {
    override suspend fun invoke(ref: ItemRef) {
        receiver.removeCompletedItem(ref)
    }
}
