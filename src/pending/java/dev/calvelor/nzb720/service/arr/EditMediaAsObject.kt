/*
 * Returns the result of client.asObject applied to ArrJson, typed as ArrJson.Object.
 */
package dev.calvelor.nzb720.service.arr

internal class EditMediaAsObject(private val client: ArrApiClient) : (ArrJson) -> ArrJson.Object {
    override fun invoke(json: ArrJson): ArrJson.Object = client.asObject(json)
}
