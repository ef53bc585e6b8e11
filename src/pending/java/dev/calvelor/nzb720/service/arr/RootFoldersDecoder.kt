/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a list of
 * ArrRootFolder.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::rootFolders`.
 */
internal class RootFoldersDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "rootFolders", "rootFolders(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ljava/util/List;", 0),
    (ArrJson) -> List<ArrRootFolder> {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to rootFolders.
     */
    override fun invoke(json: ArrJson): List<ArrRootFolder> = (receiver as ArrDecoders).rootFolders(json)
}
