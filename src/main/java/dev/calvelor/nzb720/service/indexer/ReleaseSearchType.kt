/*
 * Selects a general, TV or movie release search.
 */
package dev.calvelor.nzb720.service.indexer

enum class ReleaseSearchType { SEARCH, TV, MOVIE }
