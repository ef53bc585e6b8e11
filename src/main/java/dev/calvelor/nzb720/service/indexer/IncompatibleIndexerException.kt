/*
 * An unchecked exception that carries only a message and no cause.
 */
package dev.calvelor.nzb720.service.indexer

internal class IncompatibleIndexerException(message: String) : RuntimeException(message)
