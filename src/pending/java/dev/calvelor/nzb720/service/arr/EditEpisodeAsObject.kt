/*
 * Gets an ArrJson.Object from ArrJson through client.asObject, adding nothing.
 */
package dev.calvelor.nzb720.service.arr

internal class EditEpisodeAsObject(private val client: ArrApiClient) : (ArrJson) -> ArrJson.Object {
    override fun invoke(json: ArrJson): ArrJson.Object = client.asObject(json)
}
