/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a list of ArrTag.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::tags`.
 */
internal class TagsDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "tags", "tags(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ljava/util/List;", 0),
    (ArrJson) -> List<ArrTag> {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to tags.
     */
    override fun invoke(json: ArrJson): List<ArrTag> = (receiver as ArrDecoders).tags(json)
}
