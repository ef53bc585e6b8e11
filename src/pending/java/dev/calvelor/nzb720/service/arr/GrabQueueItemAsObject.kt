/*
 * Function value returning client.asObject of its ArrJson argument as ArrJson.Object.
 */
package dev.calvelor.nzb720.service.arr

internal class GrabQueueItemAsObject(private val client: ArrApiClient) : (ArrJson) -> ArrJson.Object {
    override fun invoke(json: ArrJson): ArrJson.Object = client.asObject(json)
}
