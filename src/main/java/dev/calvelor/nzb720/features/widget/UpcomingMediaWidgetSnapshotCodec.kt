/*
 * Converts a snapshot to versioned text and back: a header line of version and epoch millis, then
 * one pipe-separated line per item. Local id, remote id and title are Base64url-encoded, so pipes
 * or newlines inside them cannot break the split. Decoding returns null for malformed input.
 */
package dev.calvelor.nzb720.features.widget

import java.time.Instant
import java.util.Base64

object UpcomingMediaWidgetSnapshotCodec {
    private const val VERSION = "1"

    fun encode(snapshot: UpcomingMediaWidgetSnapshot): String = buildString {
        append(VERSION).append('|').append(snapshot.updatedAt.toEpochMilli())
        snapshot.items.forEach { item ->
            append('\n')
            append(item.serviceRoute).append('|')
            append(item.kind.name).append('|')
            append(item.localServiceId.encode()).append('|')
            append(item.remoteId.encode()).append('|')
            append(item.title.encode()).append('|')
            append(item.dueAt.toEpochMilli())
        }
    }

    /**
     * A bad number, unknown kind, invalid Base64 or failed snapshot check throws inside
     * runCatching and yields null.
     */
    fun decode(serialized: String): UpcomingMediaWidgetSnapshot? = runCatching {
        val lines = serialized.split('\n')
        val header = lines.first().split('|')
        // A header such as "1|5000" passes; any other version string is rejected.
        require(header.size == 2 && header[0] == VERSION)
        UpcomingMediaWidgetSnapshot(
            updatedAt = Instant.ofEpochMilli(header[1].toLong()),
            items = lines.drop(1).map { line ->
                val fields = line.split('|')
                // An empty trailing line splits into one field and fails here.
                require(fields.size == 6)
                UpcomingMediaWidgetItem(
                    serviceRoute = fields[0],
                    kind = UpcomingMediaKind.valueOf(fields[1]),
                    localServiceId = fields[2].decode(),
                    remoteId = fields[3].decode(),
                    title = fields[4].decode(),
                    dueAt = Instant.ofEpochMilli(fields[5].toLong()),
                )
            },
        )
    }.getOrNull()

    private fun String.encode(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(toByteArray(Charsets.UTF_8))

    private fun String.decode(): String =
        String(Base64.getUrlDecoder().decode(this), Charsets.UTF_8)
}
