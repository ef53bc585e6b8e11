/*
 * Private function object that turns a JSON object into a BazarrEpisodeRecord by delegating to the
 * adapter's episodeRecord.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.service.bazarr.BazarrEpisodeRecord

private class BazarrEpisodeRecordReference(private val adapter: BazarrAdapter) : (ArrJson.Object) -> BazarrEpisodeRecord {
    override fun invoke(value: ArrJson.Object): BazarrEpisodeRecord = adapter.episodeRecord(value)
}
