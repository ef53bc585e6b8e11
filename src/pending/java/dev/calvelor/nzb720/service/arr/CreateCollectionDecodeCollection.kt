/*
 * Decodes ArrJson into an ArrCollection by delegating to client.decodeCollection.
 */
package dev.calvelor.nzb720.service.arr

internal class CreateCollectionDecodeCollection(private val client: ArrApiClient) : (ArrJson) -> ArrCollection {
    override fun invoke(json: ArrJson): ArrCollection = client.decodeCollection(json)
}
