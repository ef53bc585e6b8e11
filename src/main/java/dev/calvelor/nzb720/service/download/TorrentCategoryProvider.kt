/*
 * Declares one suspending lookup of a torrent client's categories.
 */
package dev.calvelor.nzb720.service.download

/**
 * A torrent client that can list the categories or labels a dispatched torrent may carry.
 */
interface TorrentCategoryProvider {
    suspend fun targetCategories(): List<String>
}
