package dev.calvelor.nzb720.service.legacytv

/**
 * Private to this file and carries no message.
 */
private class ResponseTooLargeException : IllegalStateException()
