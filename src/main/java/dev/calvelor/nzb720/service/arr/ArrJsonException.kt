package dev.calvelor.nzb720.service.arr

/**
 * Thrown for malformed JSON and for values of the wrong shape; callers that only know the codec
 * can catch it as an IllegalArgumentException.
 */
internal class ArrJsonException(
    message: String,
) : IllegalArgumentException(message)
