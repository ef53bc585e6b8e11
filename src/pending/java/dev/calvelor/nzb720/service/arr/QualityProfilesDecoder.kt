/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a list of
 * ArrQualityProfile.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::qualityProfiles`.
 */
internal class QualityProfilesDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "qualityProfiles", "qualityProfiles(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ljava/util/List;", 0),
    (ArrJson) -> List<ArrQualityProfile> {
    /**
     * The untyped bound receiver is cast back to ArrDecoders before delegating.
     */
    override fun invoke(json: ArrJson): List<ArrQualityProfile> = (receiver as ArrDecoders).qualityProfiles(json)
}
