package dev.calvelor.nzb720.service.legacytv

/**
 * Thrown when a legacy TV response passes the size limit; it carries no message.
 */
internal class ResponseTooLargeException : IllegalStateException()
