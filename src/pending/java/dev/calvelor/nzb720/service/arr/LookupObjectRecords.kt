/*
 * Turns ArrJson into a list of ArrJson.Object records via client.objectRecords.
 */
package dev.calvelor.nzb720.service.arr

internal class LookupObjectRecords(private val client: ArrApiClient) : (ArrJson) -> List<ArrJson.Object> {
    override fun invoke(json: ArrJson): List<ArrJson.Object> = client.objectRecords(json)
}
