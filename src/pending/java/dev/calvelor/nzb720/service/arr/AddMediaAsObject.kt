/*
 * Gets an ArrJson.Object from an ArrJson value by calling client.asObject.
 */
package dev.calvelor.nzb720.service.arr

internal class AddMediaAsObject(private val client: ArrApiClient) : (ArrJson) -> ArrJson.Object {
    override fun invoke(json: ArrJson): ArrJson.Object = client.asObject(json)
}
