/*
 * Creates a custom format after trimming surrounding whitespace from its name.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrRepository

suspend fun ArrRepository.createArrCustomFormat(name: String) = createCustomFormat(name.trim())
