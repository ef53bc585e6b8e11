/*
 * Lists the four kinds of release source the indexer code distinguishes.
 */
package dev.calvelor.nzb720.service.indexer

enum class ReleaseSourceKind { PROWLARR, NEWZNAB, JACKETT, NZBHYDRA2 }
