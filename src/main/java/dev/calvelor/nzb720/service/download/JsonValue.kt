package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.service.media.MediaJsonValue

/**
 * The download adapters read the media adapters' JSON tree. A typealias does not reach nested
 * classes, so files that name JsonValue.Object and the like import MediaJsonValue as JsonValue.
 */
internal typealias JsonValue = MediaJsonValue
