package dev.calvelor.nzb720.service.download

/**
 * Being an IllegalArgumentException, it is also caught by handlers for that type.
 */
class JsonParseException(message: String) : IllegalArgumentException(message)
