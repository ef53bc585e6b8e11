/*
 * Turns ArrJson into a page of history records via decoders.history.
 */
package dev.calvelor.nzb720.service.arr

internal class HistoryDecoder(private val decoders: ArrDecoders) : (ArrJson) -> ArrPage<ArrHistoryRecord> {
    override fun invoke(json: ArrJson): ArrPage<ArrHistoryRecord> = decoders.history(json)
}
