/*
 * Tells Usenet NZB releases apart from torrent releases.
 */
package dev.calvelor.nzb720.service.indexer

enum class ReleaseProtocol { USENET_NZB, TORRENT }
