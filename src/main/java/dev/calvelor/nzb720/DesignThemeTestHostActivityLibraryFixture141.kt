/*
 * Accepts a service id and item kind, ignores both, and returns Unit, so calling it has no effect.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceId

internal object DesignThemeTestHostActivityLibraryFixture141 {
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") serviceId: ServiceId,
        @Suppress("UNUSED_PARAMETER") kind: ItemKind,
    ) = Unit
}
