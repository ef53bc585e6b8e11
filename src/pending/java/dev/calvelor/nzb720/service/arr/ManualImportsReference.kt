/*
 * Binds one ArrDecoders as a one-argument function from ArrJson to a list of manual import
 * candidates.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::manualImports`.
 */
internal class ManualImportsReference(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "manualImports", "manualImports(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ljava/util/List;", 0),
    (ArrJson) -> List<ArrManualImportCandidate> {
    /**
     * The bound receiver is stored untyped, so it is cast back before delegating.
     */
    override fun invoke(json: ArrJson): List<ArrManualImportCandidate> = (receiver as ArrDecoders).manualImports(json)
}
