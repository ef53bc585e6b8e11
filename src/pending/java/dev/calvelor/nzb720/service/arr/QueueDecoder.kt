/*
 * Binds one ArrDecoders as a one-argument function that decodes ArrJson into a page of
 * ArrQueueItem.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference for `ArrDecoders::queue`.
 */
internal class QueueDecoder(
    decoders: ArrDecoders,
) : FunctionReferenceImpl(1, decoders, ArrDecoders::class.java, "queue", "queue(Ldev/calvelor/nzb720/service/arr/ArrJson;)Ldev/calvelor/nzb720/service/arr/ArrPage;", 0),
    (ArrJson) -> ArrPage<ArrQueueItem> {
    /**
     * Casts the bound receiver back to ArrDecoders, then delegates to queue.
     */
    override fun invoke(json: ArrJson): ArrPage<ArrQueueItem> = (receiver as ArrDecoders).queue(json)
}
