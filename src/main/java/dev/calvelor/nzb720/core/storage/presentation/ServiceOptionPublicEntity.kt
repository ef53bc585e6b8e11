package dev.calvelor.nzb720.core.storage.presentation

/**
 * Typed option value; valueType says which of the three nullable value fields applies.
 */
data class ServiceOptionPublicEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val key: String,
    val valueType: String,
    val textValue: String?,
    val integerValue: Long?,
    val booleanValue: Boolean?
)
