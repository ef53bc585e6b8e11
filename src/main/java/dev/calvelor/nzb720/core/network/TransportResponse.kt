package dev.calvelor.nzb720.core.network

import java.io.Closeable
import java.io.InputStream

/** A streaming response; closing it runs the supplied close action. */
class TransportResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>>,
    val body: InputStream,
    private val closeAction: () -> Unit,
) : Closeable {
    override fun close() = closeAction()
}
