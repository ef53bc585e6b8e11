/*
 * Creates a root folder after trimming whitespace from both ends of the path.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrRepository

suspend fun ArrRepository.createArrRootFolder(path: String) = createRootFolder(path.trim())
