/*
 * Names the load phases; the search screen state starts in IDLE.
 */
package dev.calvelor.nzb720.features.indexer

internal enum class IndexerLoadState { IDLE, LOADING, OFFLINE, ERROR, READY }
