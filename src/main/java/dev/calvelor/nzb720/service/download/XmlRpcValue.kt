/*
 * Models XML-RPC values as four variants, whose accessors return null on a mismatched kind instead
 * of throwing.
 */
package dev.calvelor.nzb720.service.download

import kotlin.text.toLongOrNull

internal sealed interface XmlRpcValue {
    data class Number(val value: Long) : XmlRpcValue
    data class Text(val value: String) : XmlRpcValue
    data class Values(val value: List<XmlRpcValue>) : XmlRpcValue
    data class Binary(val value: ByteArray) : XmlRpcValue

    /**
     * Text converts only whole numbers: "42" gives 42, while "4.2" or digits beyond Long's range
     * give null.
     */
    fun number(): Long? = when (this) {
        is Number -> value
        is Text -> value.toLongOrNull()
        else -> null
    }

    fun text(): String? = when (this) {
        is Text -> value
        is Number -> value.toString()
        else -> null
    }
    fun array(): List<XmlRpcValue>? = (this as? Values)?.value
}
