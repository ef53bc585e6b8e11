/*
 * Private function object that turns a JSON object into a BazarrMovieRecord by delegating to the
 * adapter's movieRecord.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

import dev.calvelor.nzb720.service.bazarr.BazarrMovieRecord

private class BazarrMovieRecordReference(private val adapter: BazarrAdapter) : (ArrJson.Object) -> BazarrMovieRecord {
    override fun invoke(value: ArrJson.Object): BazarrMovieRecord = adapter.movieRecord(value)
}
