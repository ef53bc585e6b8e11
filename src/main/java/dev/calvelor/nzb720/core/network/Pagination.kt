/*
 * Form-encodes a string as UTF-8 for a query value, spaces becoming plus.
 */
package dev.calvelor.nzb720.core.network

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun String.queryValue(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name())
