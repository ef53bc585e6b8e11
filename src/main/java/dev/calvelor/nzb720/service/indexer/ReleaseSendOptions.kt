/*
 * Options for sending a release onward; category and name may be null but not blank.
 */
package dev.calvelor.nzb720.service.indexer

data class ReleaseSendOptions(
    val category: String? = null,
    val priority: Int? = null,
    val paused: Boolean = false,
    val top: Boolean = false,
    val name: String? = null,
) {
    init {
        require(category == null || category.isNotBlank()) { "Category cannot be blank" }
        // A null priority is allowed; otherwise it must be within -100..100.
        require(priority == null || priority in -100..100) { "Priority is outside the reviewed range" }
        require(name == null || name.isNotBlank()) { "Name cannot be blank" }
    }
}
