package dev.calvelor.nzb720.service.arr

sealed interface ArrJson {
    data class Object(val fields: Map<String, ArrJson>) : ArrJson
    data class Array(val values: List<ArrJson>) : ArrJson
    data class StringValue(val value: String) : ArrJson
    /**
     * Numbers keep their raw text so large integers and decimals are not rounded by early parsing.
     */
    data class NumberValue(val raw: String) : ArrJson
    data class BooleanValue(val value: Boolean) : ArrJson
    data object Null : ArrJson
}
