/*
 * Renames an Arr tag after trimming surrounding whitespace from the label.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrRepository

internal suspend fun ArrRepository.editTagLabel(id: Long, label: String) =
    editTag(id, label.trim())
