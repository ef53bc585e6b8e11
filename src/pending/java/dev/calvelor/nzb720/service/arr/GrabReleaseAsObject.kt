/*
 * Function value that hands ArrJson to client.asObject and returns that object.
 */
package dev.calvelor.nzb720.service.arr

internal class GrabReleaseAsObject(private val client: ArrApiClient) : (ArrJson) -> ArrJson.Object {
    override fun invoke(json: ArrJson): ArrJson.Object = client.asObject(json)
}
