/*
 * Lists the two schemes; EndpointProfile accepts HTTP only with cleartext opted in.
 */
package dev.calvelor.nzb720.core.model

enum class EndpointScheme {
    HTTPS,
    HTTP,
}
