/*
 * One rating from a named source, with an optional vote count.
 */
package dev.calvelor.nzb720.service.discovery

data class RadarrRating(val source: String, val value: Double, val count: Long?)
