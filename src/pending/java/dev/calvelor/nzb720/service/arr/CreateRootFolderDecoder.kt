/*
 * Decodes ArrJson into an ArrRootFolder by delegating to client.decodeRootFolder.
 */
package dev.calvelor.nzb720.service.arr

internal class CreateRootFolderDecoder(private val client: ArrApiClient) : (ArrJson) -> ArrRootFolder {
    override fun invoke(json: ArrJson): ArrRootFolder = client.decodeRootFolder(json)
}
