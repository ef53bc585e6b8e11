package dev.calvelor.nzb720.service.arr

import dev.calvelor.nzb720.core.network.HttpMethod

/** Updates one language profile; fails when the profile has no id. */
suspend fun ArrApiClient.updateLanguageProfile(
    profile: ArrJson.Object,
): ArrApiResult<ArrJson.Object> {
    // Without an id the PUT path cannot be built, so this returns an invalid result before any
    // request is sent.
    val id = profile.long("id") ?: return invalid("Language profile has no id")
    // The id from the profile becomes part of the path, and the response is read back through
    // asObject.
    return mutateObject(
        HttpMethod.PUT,
        "languageprofile/$id",
        profile,
        ::asObject,
    )
}
