package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.network.TransportResponse
import dev.calvelor.nzb720.core.network.readBoundedResponse

/** Reads an HTTP response body without buffering beyond a 4 MiB byte ceiling. */
internal suspend fun readResponseBytes(response: TransportResponse): ByteArray =
    response.body.readBoundedResponse(4 * 1024 * 1024)
