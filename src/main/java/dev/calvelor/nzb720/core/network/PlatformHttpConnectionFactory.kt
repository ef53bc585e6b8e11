/*
 * Opens a connection through the URL's own handler and throws IOException when that handler
 * returns anything other than an HttpURLConnection.
 */
package dev.calvelor.nzb720.core.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Android and JVM expose the platform `HttpURLConnection` family. */
internal object PlatformHttpConnectionFactory : HttpConnectionFactory {
    override fun open(url: URL): HttpURLConnection = url.openConnection() as? HttpURLConnection
        ?: throw IOException("Configured endpoint did not create an HTTP connection")
}
