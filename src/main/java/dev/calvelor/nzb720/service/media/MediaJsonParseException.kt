/*
 * Signals malformed JSON or a missing or mistyped field.
 */
package dev.calvelor.nzb720.service.media

internal class MediaJsonParseException(message: String) : IllegalArgumentException(message)
