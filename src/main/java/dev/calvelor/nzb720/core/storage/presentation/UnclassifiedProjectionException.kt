/*
 * Thrown with the ProjectionKey that has no presentation projector; it is an
 * IllegalArgumentException.
 */
package dev.calvelor.nzb720.core.storage.presentation

class UnclassifiedProjectionException(val projectionKey: ProjectionKey) :
    IllegalArgumentException("No reviewed presentation projector exists for $projectionKey")
