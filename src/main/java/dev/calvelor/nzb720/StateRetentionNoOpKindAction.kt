/*
 * Function object that takes a service id and an item kind, ignores both, and returns Unit.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId

private object StateRetentionNoOpKindAction : (ServiceId, ItemKind) -> Unit {
    override fun invoke(serviceId: ServiceId, kind: ItemKind) = Unit
}
