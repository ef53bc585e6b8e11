/*
 * Options for removing a queue item; both default to false when omitted.
 */
package dev.calvelor.nzb720.service.arr

data class ArrQueueRemoval(val removeFromClient: Boolean = false, val blocklist: Boolean = false)
