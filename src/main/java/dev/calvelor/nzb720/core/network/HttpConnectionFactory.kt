/*
 * A single-method seam for opening an HttpURLConnection, so connection creation can be replaced.
 */
package dev.calvelor.nzb720.core.network

import java.net.HttpURLConnection
import java.net.URL

interface HttpConnectionFactory {
    fun open(url: URL): HttpURLConnection
}
