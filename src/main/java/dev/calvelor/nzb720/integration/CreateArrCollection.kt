/*
 * Creates a collection from a trimmed title, so surrounding whitespace never reaches the request;
 * monitored passes through.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrCollectionRequest
import dev.calvelor.nzb720.service.arr.ArrRepository

suspend fun ArrRepository.createArrCollection(title: String, monitored: Boolean) = createCollection(
    ArrCollectionRequest(title = title.trim(), monitored = monitored),
)
