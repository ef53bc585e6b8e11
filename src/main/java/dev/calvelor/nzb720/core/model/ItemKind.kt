/*
 * Item categories covering media, downloads, requests, hosts, containers, virtual machines and
 * indexers, plus UNKNOWN.
 */
package dev.calvelor.nzb720.core.model

enum class ItemKind {
    MOVIE, SERIES, SEASON, EPISODE, ARTIST, ALBUM, AUTHOR, BOOK,
    DOWNLOAD, REQUEST, HOST, CONTAINER, VIRTUAL_MACHINE, INDEXER, UNKNOWN,
}
