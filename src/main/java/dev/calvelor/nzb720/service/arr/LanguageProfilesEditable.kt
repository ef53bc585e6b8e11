/*
 * Function value turning ArrJson into editable profiles by calling decoders.editableProfiles
 * directly.
 */
package dev.calvelor.nzb720.service.arr

internal class LanguageProfilesEditable(private val decoders: ArrDecoders) : (ArrJson) -> List<ArrEditableProfile> {
    override fun invoke(json: ArrJson): List<ArrEditableProfile> = decoders.editableProfiles(json)
}
