/*
 * Holds a decoded entity's named field values and its optional etag.
 */
package dev.calvelor.nzb720.core.storage

import dev.calvelor.nzb720.core.model.EntityValue

public data class DecodedEntityPayload(
    public val payload: Map<String, EntityValue>,
    public val etag: String?,
)
