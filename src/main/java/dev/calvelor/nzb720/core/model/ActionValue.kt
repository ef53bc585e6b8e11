/*
 * Models an action argument as one of four typed variants that callers can match exhaustively.
 */
package dev.calvelor.nzb720.core.model

sealed interface ActionValue {
    data class Bytes(val value: ByteArray) : ActionValue {
        // Arrays compare by content rather than identity
        override fun equals(other: Any?): Boolean =
            other is Bytes && value.contentEquals(other.value)

        /**
         * A content-based hash keeps equal arrays consistent with equals in hashed collections.
         */
        override fun hashCode(): Int = value.contentHashCode()
    }

    data class Flag(val value: Boolean) : ActionValue

    data class Number(val value: Long) : ActionValue

    data class Text(val value: String) : ActionValue
}
