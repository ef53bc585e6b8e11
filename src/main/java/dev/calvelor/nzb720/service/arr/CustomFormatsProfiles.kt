/*
 * Function value turning ArrJson into editable profiles; all work happens in
 * decoders.editableProfiles.
 */
package dev.calvelor.nzb720.service.arr

internal class CustomFormatsProfiles(private val decoders: ArrDecoders) : (ArrJson) -> List<ArrEditableProfile> {
    override fun invoke(json: ArrJson): List<ArrEditableProfile> = decoders.editableProfiles(json)
}
