package dev.calvelor.nzb720.service.download

/**
 * The downloader's queue ids for an accepted NZB; SABnzbd may report none.
 */
data class UsenetDispatchReceipt(val queueIds: List<String>)
