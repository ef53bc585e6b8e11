/*
 * Describes one manual import candidate for display; it can be picked only when it has no
 * rejections.
 */
package dev.calvelor.nzb720.features.library

data class ArrManualImportPresentation(
    val candidateId: String,
    val path: String,
    val quality: String?,
    val customFormatScore: Int?,
    val rejections: List<String>,
) {
    val selectable: Boolean get() = rejections.isEmpty()
}
