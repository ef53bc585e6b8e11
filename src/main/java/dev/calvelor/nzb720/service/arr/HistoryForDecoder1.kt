/*
 * Function value yielding a page of history records; it simply calls decoders.history.
 */
package dev.calvelor.nzb720.service.arr

internal class HistoryForDecoder1(private val decoders: ArrDecoders) : (ArrJson) -> ArrPage<ArrHistoryRecord> {
    override fun invoke(json: ArrJson): ArrPage<ArrHistoryRecord> = decoders.history(json)
}
