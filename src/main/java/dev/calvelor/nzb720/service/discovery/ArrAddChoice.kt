package dev.calvelor.nzb720.service.discovery

/** One ID/name option returned by an Arr profile or tag endpoint. */
data class ArrAddChoice(val id: Long, val name: String)
