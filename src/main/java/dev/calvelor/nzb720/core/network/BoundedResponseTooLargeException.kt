/*
 * Thrown by readBoundedResponse when a body passes its byte limit.
 */
package dev.calvelor.nzb720.core.network

class BoundedResponseTooLargeException : IllegalStateException()
