/*
 * Wraps the ItemRef target of an add submission, with no other fields.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ItemRef

data class ArrAddSubmission(
    val target: ItemRef,
)
