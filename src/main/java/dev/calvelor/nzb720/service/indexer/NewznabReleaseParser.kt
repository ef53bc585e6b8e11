/*
 * Turns raw indexer bytes into capability flags or release candidates. Both public readers go
 * through document, which builds a namespace-aware DOM that refuses DOCTYPEs and reports SAX
 * errors as IllegalArgumentException, and then check the root's local name. results turns an error
 * root into a typed IndexerRequestFailure and otherwise maps every item through candidate, which
 * picks the protocol with classify and fills each field from attributes, child elements or the
 * enclosure in a fixed order of preference.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.network.EndpointBinding
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads Newznab and Torznab caps and RSS result documents. Malformed XML throws
 * IllegalArgumentException; an item that cannot form a candidate is skipped.
 */
internal object NewznabReleaseParser {
    fun capabilities(bytes: ByteArray): IndexerCapabilities {
        val root = document(bytes)
        require(root.localName == "caps") { "Not a Newznab capabilities document" }
        val searching = root.childElements("searching").firstOrNull()
        // True only when the element exists and its available attribute is yes, true or 1 in any
        // case; a missing searching element, child or attribute gives false.
        fun available(name: String) = searching?.childElements(name)?.firstOrNull()?.attribute("available")
            ?.lowercase() in setOf("yes", "true", "1")
        return IndexerCapabilities(
            supportsSearch = available("search"),
            supportsTvSearch = available("tv-search"),
            supportsMovieSearch = available("movie-search"),
        )
    }

    fun results(
        bytes: ByteArray,
        serviceId: ServiceId,
        sourceKind: ReleaseSourceKind,
        binding: EndpointBinding,
        fetchedAt: Instant,
    ): List<ReleaseCandidate> {
        val root = document(bytes)
        // Checked before the rss requirement, so an error answer surfaces as a typed failure
        // rather than a malformed-document error.
        if (root.localName == "error") {
            // Newznab codes 100 to 199 are account and API key errors.
            val code = root.attribute("code")?.toIntOrNull()
            // A missing or non-numeric code is null, which lies outside the range, so it counts as
            // SERVER; code 100 gives AUTHENTICATION.
            val kind = if (code in 100..199) FailureKind.AUTHENTICATION else FailureKind.SERVER
            throw IndexerRequestFailure(ServiceFailure(kind, "The indexer reported error ${code ?: "without a code"}"))
        }
        require(root.localName == "rss") { "Not a Newznab result document" }
        // Items from every channel are read in document order; runCatching turns a throwing item
        // into null so only that item is lost.
        return root.childElements("channel").flatMap { it.childElements("item") }.mapNotNull { item ->
            runCatching { candidate(item, serviceId, sourceKind, binding, fetchedAt) }.getOrNull()
        }
    }

    /**
     * A declared content type wins; otherwise a magnet, torrent-only attributes or a .torrent path
     * mark a torrent, and anything else is taken as an NZB.
     */
    fun classify(
        contentType: String?,
        download: EndpointReleaseLocator?,
        magnet: String?,
        attributes: List<ReleaseAttribute>,
    ): ReleaseProtocol = when {
        // Bittorrent is tested before nzb, so a type naming both counts as a torrent.
        contentType?.contains("bittorrent", ignoreCase = true) == true -> ReleaseProtocol.TORRENT
        contentType?.contains("nzb", ignoreCase = true) == true -> ReleaseProtocol.USENET_NZB
        magnet != null || attributes.firstValue("infohash", "magneturl", "seeders") != null -> ReleaseProtocol.TORRENT
        // The query string is cut off first, so a path such as /get/1.torrent?x=1 still counts.
        download?.relativePath?.substringBefore('?')?.endsWith(".torrent", ignoreCase = true) == true ->
            ReleaseProtocol.TORRENT
        else -> ReleaseProtocol.USENET_NZB
    }

    private fun candidate(
        item: Element,
        serviceId: ServiceId,
        sourceKind: ReleaseSourceKind,
        binding: EndpointBinding,
        fetchedAt: Instant,
    ): ReleaseCandidate? {
        // Without a title the item yields null and is dropped in results.
        val title = item.firstText("title") ?: return null
        val guid = item.firstText("guid")
        val enclosure = item.childElements("enclosure").firstOrNull()
        val attributes = item.childElements("attr").mapNotNull { attr ->
            val name = attr.attribute("name") ?: return@mapNotNull null
            // A missing value becomes empty text; if ReleaseAttribute rejects the pair, only that
            // attribute is dropped.
            runCatching { ReleaseAttribute(name, attr.attribute("value").orEmpty()) }.getOrNull()
        }
        val link = enclosure?.attribute("url") ?: item.firstText("link")
        val magnet = attributes.firstValue("magneturl") ?: link?.takeIf { it.startsWith("magnet:", ignoreCase = true) }
        // The link becomes the download locator only when it is not the magnet itself; with a
        // magneturl attribute and an http enclosure, both are set.
        val download = link?.takeUnless { it == magnet }?.let { EndpointReleaseLocator.fromServerValue(binding, it) }
        // Category elements come first, trimmed and without blanks, then attributes named category
        // in any case.
        val categories = item.childElements("category").mapNotNull { it.textContent?.trim()?.takeIf(String::isNotBlank) } +
            attributes.filter { it.name.equals("category", ignoreCase = true) }.map { it.value }
        val hydra = sourceKind == ReleaseSourceKind.NZBHYDRA2
        // Numeric categories become ids and others names: after distinct, 2040 gives id 2040 with
        // no name, and Movies gives a name with no id. Size prefers the size attribute, then a
        // size element, then the enclosure length; unparsable numbers become null without dropping
        // the item.
        return ReleaseCandidate(
            sourceServiceId = serviceId,
            sourceKind = sourceKind,
            title = title,
            // NZBHydra2 puts its own search result id in the guid, which its details call takes.
            sourceGuid = guid.takeUnless { hydra },
            localResultId = guid.takeIf { hydra },
            protocol = classify(enclosure?.attribute("type"), download, magnet, attributes),
            indexerId = item.childElements("jackettindexer").firstOrNull()?.attribute("id"),
            indexerName = attributes.firstValue("hydraIndexerName") ?: item.firstText("jackettindexer"),
            publishedAt = item.firstText("pubDate")?.toRfc1123InstantOrNull(),
            sizeBytes = (attributes.firstValue("size") ?: item.firstText("size") ?: enclosure?.attribute("length"))?.toLongOrNull(),
            fileCount = attributes.firstValue("files")?.toLongOrNull(),
            grabCount = attributes.firstValue("grabs")?.toLongOrNull(),
            categories = categories.distinct().map { ReleaseCategory(it.toLongOrNull(), it.takeUnless { text -> text.all(Char::isDigit) }) },
            attributes = attributes,
            downloadLocator = download,
            informationLocator = guid?.let { EndpointReleaseLocator.fromServerValue(binding, it) },
            // The comments link points at an anchor, which a locator may not carry.
            commentLocator = item.firstText("comments")?.substringBefore('#')?.let { EndpointReleaseLocator.fromServerValue(binding, it) },
            magnetUri = magnet,
            infoHash = attributes.firstValue("infohash"),
            seeders = attributes.firstValue("seeders")?.toIntOrNull(),
            leechers = attributes.firstValue("leechers", "peers")?.toIntOrNull(),
            fetchedAt = fetchedAt,
            expiresAt = defaultReleaseExpiry(sourceKind, fetchedAt),
        )
    }

    private fun document(bytes: ByteArray): Element {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            isExpandEntityReferences = false
            // A DOCTYPE is refused, so no entity can pull in outside content. Android's parser
            // lacks the feature and reads no external entities in the first place.
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        }
        // Only SAX errors are rewrapped, so malformed XML and a wrong root both reach callers as
        // IllegalArgumentException.
        return try {
            factory.newDocumentBuilder().parse(bytes.inputStream()).documentElement
        } catch (failure: org.xml.sax.SAXException) {
            throw IllegalArgumentException("Malformed indexer XML", failure)
        }
    }
}
