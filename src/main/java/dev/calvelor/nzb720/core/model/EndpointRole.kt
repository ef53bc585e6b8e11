/*
 * Lists the three roles an EndpointProfile can carry in its role field.
 */
package dev.calvelor.nzb720.core.model

enum class EndpointRole {
    PRIMARY,
    LOCAL,
    REMOTE,
}
