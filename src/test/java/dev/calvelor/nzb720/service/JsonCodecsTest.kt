/*
 * Checks the JSON and XML readers and writers that service adapters use, on answers shaped like
 * real ones. The download-client JSON parser keeps each number's text alongside its double, so a
 * value past 2^53 and the exact body survive parse then write, and it rejects truncated or
 * trailing input. The arr codec decodes a movie array into typed fields while keeping the raw
 * object, so encoding returns the same text and a single changed field stays in place. The Newznab
 * parser turns RSS items into releases with locators relative to the binding, maps an indexer
 * error element to a typed failure and refuses a document that has a DOCTYPE.
 */
package dev.calvelor.nzb720.service

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointAddressParser
import dev.calvelor.nzb720.service.arr.ArrDecoders
import dev.calvelor.nzb720.service.arr.ArrJson
import dev.calvelor.nzb720.service.arr.ArrJsonCodec
import dev.calvelor.nzb720.service.arr.long
import dev.calvelor.nzb720.service.arr.objectValue
import dev.calvelor.nzb720.service.arr.string
import dev.calvelor.nzb720.service.arr.withField
import dev.calvelor.nzb720.service.download.JsonWriter
import dev.calvelor.nzb720.service.indexer.IndexerRequestFailure
import dev.calvelor.nzb720.service.indexer.NewznabReleaseParser
import dev.calvelor.nzb720.service.indexer.ReleaseCategory
import dev.calvelor.nzb720.service.indexer.ReleaseProtocol
import dev.calvelor.nzb720.service.indexer.ReleaseSourceKind
import dev.calvelor.nzb720.service.media.MediaJsonParseException
import dev.calvelor.nzb720.service.media.MediaJsonParser
import dev.calvelor.nzb720.service.media.MediaJsonValue
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonCodecsTest {
    // service/download: a Transmission torrent-get answer; 9007199254740993 is 2^53 + 1, which a Double cannot hold.
    @Test
    fun downloadJsonKeepsATransmissionAnswerThroughParseAndWrite() {
        val answer = """{"arguments":{"torrents":[{"id":7,"name":"debian-12.5.0-amd64-netinst.iso","percentDone":0.5,""" +
            """"sizeWhenDone":9007199254740993,"errorString":"Tracker said \"gone\"\n","labels":[],""" +
            """"trackerStats":[{"host":"https://tracker.example:443","seederCount":12,"lastAnnounceSucceeded":true}]}]},"result":"success"}"""
        // The whole body parses to one Object tree; the casts below follow the answer's nesting.
        val parsed = MediaJsonParser(answer).parse() as MediaJsonValue.Object
        val torrents = (parsed.fields["arguments"] as MediaJsonValue.Object).fields["torrents"] as MediaJsonValue.Array
        val torrent = torrents.values.single() as MediaJsonValue.Object
        // raw holds the number's digits exactly as sent, which is how 2^53 + 1 survives.
        assertEquals("9007199254740993", (torrent.fields["sizeWhenDone"] as MediaJsonValue.NumberValue).raw)
        // The double value is kept as well, and 0.5 is exact, so a zero tolerance holds.
        assertEquals(0.5, (torrent.fields["percentDone"] as MediaJsonValue.NumberValue).value, 0.0)
        // Escaped quotes and the escaped newline are decoded into the string's value.
        assertEquals(MediaJsonValue.StringValue("Tracker said \"gone\"\n"), torrent.fields["errorString"])
        val tracker = (torrent.fields["trackerStats"] as MediaJsonValue.Array).values.single() as MediaJsonValue.Object
        assertEquals(MediaJsonValue.BooleanValue(true), tracker.fields["lastAnnounceSucceeded"])
        // Writing the tree back must give the same characters: field order, number text and
        // escapes are all kept.
        assertEquals(answer, JsonWriter.value(parsed))
        // A body cut short and one with data after the value are both refused.
        assertThrows(MediaJsonParseException::class.java) { MediaJsonParser(answer.dropLast(2)).parse() }
        assertThrows(MediaJsonParseException::class.java) { MediaJsonParser("$answer]").parse() }
    }

    // service/arr: one element of Radarr's /api/v3/movie array.
    @Test
    fun arrCodecDecodesARadarrMovieAndWritesItBackUnchanged() {
        // sizeOnDisk and movieFile.size are 2^53 + 1, to show long values that a double would
        // round.
        val element = """{"title":"The Matrix","originalTitle":"The Matrix","sizeOnDisk":9007199254740993,"status":"released",""" +
            """"overview":"A hacker learns \"the truth\".","images":[{"coverType":"poster","url":"/MediaCover/603/poster.jpg"}],""" +
            """"year":1999,"hasFile":true,"path":"/movies/The Matrix (1999)","qualityProfileId":4,"monitored":true,""" +
            """"runtime":136,"tmdbId":603,"imdbId":"tt0133093","rootFolderPath":"/movies/","genres":["Action","Science Fiction"],""" +
            """"tags":[2,5],"added":"2023-01-05T10:00:00Z","ratings":{"imdb":{"votes":2100000,"value":8.7,"type":"user"}},""" +
            """"movieFile":{"id":17,"relativePath":"The Matrix (1999).mkv","size":9007199254740993},"popularity":85.125,"id":42}"""
        // The element is wrapped in an array because the decoder reads the array that the endpoint
        // returns.
        val movie = ArrDecoders.movies(ArrJsonCodec.decode("[$element]")).single()
        assertEquals(42L, movie.id)
        assertEquals("The Matrix", movie.title)
        assertEquals(1999, movie.year)
        assertEquals(true, movie.monitored && movie.hasFile)
        assertEquals(4L, movie.qualityProfileId)
        assertEquals(603L, movie.tmdbId)
        assertEquals("/movies/", movie.rootFolderPath)
        assertEquals(listOf(2L, 5L), movie.tags)
        assertEquals(Instant.parse("2023-01-05T10:00:00Z"), movie.added)
        // Reading a number with string gives its original text, so "8.7" comes back as written.
        assertEquals("8.7", movie.raw.objectValue("ratings")?.objectValue("imdb")?.string("value"))
        // long reads the kept digits, giving the exact 9007199254740993 and not a rounded double.
        assertEquals(9007199254740993L, movie.raw.objectValue("movieFile")?.long("size"))
        // The raw object re-encodes to the exact element text, so unread fields are not lost on
        // the way back.
        assertEquals(element, ArrJsonCodec.encode(movie.raw))
        // A movie sent back with PUT keeps every other field and its place.
        assertEquals(
            element.replace("\"monitored\":true", "\"monitored\":false"),
            ArrJsonCodec.encode(movie.raw.withField("monitored", ArrJson.BooleanValue(false))),
        )
    }

    @Test
    fun newznabParserReadsReleasesAndReportsTheIndexerError() {
        // The binding fixes the base URL against which the item links below become relative
        // locators.
        val binding = EndpointAddressParser.parseBinding(ServiceId("indexer"), EndpointId("primary"), "https://indexer.example")
        val fetchedAt = Instant.parse("2024-04-24T08:00:00Z")
        // Every call reads with the same service, source kind, binding and fetch time, so only the
        // XML differs between cases.
        fun results(xml: String) = NewznabReleaseParser.results(
            xml.trimIndent().toByteArray(), ServiceId("indexer"), ReleaseSourceKind.NEWZNAB, binding, fetchedAt,
        )
        val releases = results(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <rss version="2.0" xmlns:atom="http://www.w3.org/2005/Atom" xmlns:newznab="http://www.newznab.com/DTD/2010/feeds/attributes/">
            <channel>
            <atom:link href="https://indexer.example/api" rel="self" type="application/rss+xml"/>
            <title>indexer.example</title>
            <newznab:response offset="0" total="2"/>
            <item>
              <title>Ubuntu.24.04.Desktop.amd64</title>
              <guid isPermaLink="true">https://indexer.example/details/5f1c9a</guid>
              <link>https://indexer.example/getnzb/5f1c9a.nzb</link>
              <comments>https://indexer.example/details/5f1c9a#comments</comments>
              <pubDate>Tue, 23 Apr 2024 18:02:11 +0000</pubDate>
              <category>PC &gt; ISO</category>
              <enclosure url="https://indexer.example/getnzb/5f1c9a.nzb" length="6114656256" type="application/x-nzb"/>
              <newznab:attr name="category" value="4000"/>
              <newznab:attr name="size" value="6114656256"/>
              <newznab:attr name="grabs" value="12"/>
            </item>
            <item>
              <title>Fedora.40.Workstation.x86_64</title>
              <guid isPermaLink="true">https://indexer.example/details/77ab01</guid>
              <link>https://indexer.example/getnzb/77ab01.nzb</link>
              <pubDate>Wed, 24 Apr 2024 07:30:00 +0000</pubDate>
              <enclosure url="https://indexer.example/getnzb/77ab01.nzb" length="2254857830" type="application/x-nzb"/>
              <newznab:attr name="files" value="41"/>
            </item>
            </channel>
            </rss>
            """,
        )
        // Releases come back in the feed's item order.
        assertEquals(listOf("Ubuntu.24.04.Desktop.amd64", "Fedora.40.Workstation.x86_64"), releases.map { it.title })
        val first = releases.first()
        assertEquals(ReleaseProtocol.USENET_NZB, first.protocol)
        assertEquals("https://indexer.example/details/5f1c9a", first.sourceGuid)
        // The download and comment links are full URLs on the binding's host, kept only as paths
        // relative to it.
        assertEquals("/getnzb/5f1c9a.nzb", first.downloadLocator?.relativePath)
        assertEquals("/details/5f1c9a", first.commentLocator?.relativePath)
        // The RFC 822 pubDate with a +0000 offset is read as the same instant in UTC.
        assertEquals(Instant.parse("2024-04-23T18:02:11Z"), first.publishedAt)
        assertEquals(6114656256L, first.sizeBytes)
        assertEquals(12L, first.grabCount)
        // The text category element and the numeric category attribute each become one entry, the
        // first with no code and the second with no name.
        assertEquals(listOf(ReleaseCategory(null, "PC > ISO"), ReleaseCategory(4000, null)), first.categories)
        // The second item has no size attribute, so its size comes from the enclosure length, and
        // its file count from the files attribute.
        assertEquals(2254857830L to 41L, releases[1].sizeBytes to releases[1].fileCount)

        // An error element in place of rss is thrown as an IndexerRequestFailure, with code 100
        // mapped to an authentication failure.
        val error = assertThrows(IndexerRequestFailure::class.java) {
            results("""<?xml version="1.0" encoding="UTF-8"?><error code="100" description="Incorrect user credentials"/>""")
        }
        assertEquals(FailureKind.AUTHENTICATION, error.failure.kind)
        // A DOCTYPE could declare an entity that reads a local file; the document is refused whole.
        val refused = assertThrows(IllegalArgumentException::class.java) {
            results(
                """<?xml version="1.0"?><!DOCTYPE rss [<!ENTITY x SYSTEM "file:///etc/hostname">]>""" +
                    "<rss><channel><item><title>&x;</title><guid>1</guid><link>/getnzb/1.nzb</link></item></channel></rss>",
            )
        }
        // The refusal is an IllegalArgumentException with a fixed message, raised before any item
        // is read.
        assertEquals("Malformed indexer XML", refused.message)
    }
}
