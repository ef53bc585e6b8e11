/*
 * Decodes ArrJson into an ArrTag through a single call to client.decodeTag.
 */
package dev.calvelor.nzb720.service.arr

internal class EditTagDecoder(private val client: ArrApiClient) : (ArrJson) -> ArrTag {
    override fun invoke(json: ArrJson): ArrTag = client.decodeTag(json)
}
