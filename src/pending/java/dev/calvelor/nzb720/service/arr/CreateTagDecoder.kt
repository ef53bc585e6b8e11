/*
 * Decodes ArrJson into an ArrTag by delegating to client.decodeTag.
 */
package dev.calvelor.nzb720.service.arr

internal class CreateTagDecoder(private val client: ArrApiClient) : (ArrJson) -> ArrTag {
    override fun invoke(json: ArrJson): ArrTag = client.decodeTag(json)
}
