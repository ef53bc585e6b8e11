package dev.calvelor.nzb720.service.download

/**
 * One form-data part; a part with a [fileName] is sent as an uploaded file.
 */
class MultipartPart(
    val name: String,
    val content: ByteArray,
    val fileName: String? = null,
    val contentType: String? = null,
)
