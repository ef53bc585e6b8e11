/*
 * The stages one remote service's live search goes through.
 */
package dev.calvelor.nzb720.features.search

/** Progress of one remote service's search. */
enum class RemoteSearchStatus {
    IDLE,
    SEARCHING,
    COMPLETE,
    ERROR,
    OFFLINE,
}
