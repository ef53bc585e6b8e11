/*
 * Pairs a profile id with its name; each server lists these as its profile choices.
 */
package dev.calvelor.nzb720.service.media

data class SeerrProfileOption(
    val id: Long,
    val name: String
)
