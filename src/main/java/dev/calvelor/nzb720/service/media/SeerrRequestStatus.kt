/*
 * Maps request statuses to the wire integers 1 to 4.
 */
package dev.calvelor.nzb720.service.media

enum class SeerrRequestStatus(val wireValue: Int) {
    PENDING(1),
    APPROVED(2),
    DECLINED(3),
    AVAILABLE(4);

    companion object {
        /**
         * A null or unmatched value, such as 5, yields null.
         */
        fun fromWireValue(value: Int?): SeerrRequestStatus? =
            entries.firstOrNull { it.wireValue == value }
    }
}
