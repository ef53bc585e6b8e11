/*
 * Lets download code call the media JSON parser JsonParser.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.service.media.MediaJsonParser

internal typealias JsonParser = MediaJsonParser
