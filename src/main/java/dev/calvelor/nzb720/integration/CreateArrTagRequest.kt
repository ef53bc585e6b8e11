/*
 * Trims leading and trailing whitespace from the label, then asks the repository to create a tag
 * with it.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrRepository

internal suspend fun ArrRepository.createArrTagRequest(label: String) = createTag(label.trim())
