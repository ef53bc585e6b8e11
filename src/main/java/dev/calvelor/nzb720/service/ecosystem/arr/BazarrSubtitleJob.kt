/*
 * Enumerates three subtitle job kinds: search missing, scan and sync.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

enum class BazarrSubtitleJob { SEARCH_MISSING, SCAN, SYNC }
