/*
 * Lets download code refer to the media JSON parser's exception under a shorter name.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.service.media.MediaJsonParseException

internal typealias JsonParseException = MediaJsonParseException
