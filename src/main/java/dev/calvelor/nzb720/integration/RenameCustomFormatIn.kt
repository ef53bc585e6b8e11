/*
 * Renames one custom format by resending its full raw JSON with only the name replaced. A blank
 * name, a missing id, or an id matching several formats fails before any update is sent.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.service.arr.ArrApiResult
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrRepository

internal suspend fun IntegratedRepositories.renameCustomFormatIn(
    repository: ArrRepository,
    name: String,
    id: Long,
): ArrApiResult<*> {
    require(name.isNotBlank()) { "Custom format name cannot be blank" }
    val original = repository.customFormats().managementValue().singleOrNull { it.id == id }
        ?: error("Custom format was not found")
    // Map addition overrides any existing "name" key and keeps every other field unchanged.
    val renamed = ArrJson.Object(
        original.raw.fields + ("name" to ArrJson.StringValue(name.trim())),
    )
    return repository.updateCustomFormat(renamed)
}
