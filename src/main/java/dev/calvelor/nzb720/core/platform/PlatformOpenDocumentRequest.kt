package dev.calvelor.nzb720.core.platform

/**
 * Request for the system document picker, restricted to specific type/subtype MIME values.
 */
data class PlatformOpenDocumentRequest(
    val mimeTypes: List<String>,
    val allowMultiple: Boolean = false,
) {
    init {
        require(mimeTypes.isNotEmpty()) { "At least one MIME restriction is required" }
        val valid = mimeTypes.all { mimeType ->
            mimeType.length in 3..127 &&
                mimeType.count { it == '/' } == 1 &&
                mimeType.substringBefore('/').isNotBlank() &&
                mimeType.substringAfter('/').isNotBlank() &&
                mimeType != "*/*" &&
                mimeType.none(Char::isWhitespace)
        }
        require(valid) { "MIME restrictions must be specific valid type/subtype values" }
    }
}
