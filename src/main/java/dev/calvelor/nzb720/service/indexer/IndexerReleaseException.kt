package dev.calvelor.nzb720.service.indexer

/**
 * An indexer answered but its answer could not be used, such as an oversized or malformed body.
 */
open class IndexerReleaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
